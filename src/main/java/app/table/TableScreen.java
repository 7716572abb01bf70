package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import app.log.ChipStack;

import app.net.MessageHandler;

import org.json.JSONObject;

// On a deal, moves every seat's bet into the pot stack and then refreshes the pot label.
class DealCallback implements MessageHandler {
    final TableScreen screen;

    @Override
    public void handle(String cmd, JSONObject params) {
        // busy stays true until the deal animation is scheduled to finish; with no bets it is
        // released at once below.
        screen.busy = true;
        screen.actionPanel2.betButton.setLabel("");
        screen.actionPanel2.betAmount = 0;
        screen.actionPanel2.foldButton.setActive(false);
        screen.actionPanel2.checkButton.setActive(false);
        screen.actionPanel2.betButton.setActive(false);
        screen.actionPanel2.raiseButton.setActive(false);
        // The pot stack is created lazily on the first deal and reused afterwards, sized from the
        // deck group and placed just above the slot group.
        if (screen.dealerButton == null) {
            screen.dealerButton = new ChipStack(screen.deckGroup.getWidth(), screen.deckGroup.getWidth() * 0.8f, 0, screen.deckGroup.getX(), screen.deckGroup.getY() - screen.deckGroup.getWidth() * 0.8f, 0);
            screen.dealerButton.setPosition(screen.deckGroup.getX(), screen.slotGroup.getTop() + screen.app.getAppController().getScale() * 0.06f);
            screen.app.topStage.addActor(screen.dealerButton);
            screen.bringToFront();
        }
        long total = 0;
        boolean first = true;

        // Nine seats are scanned; a seat with lastUpdate above zero still has a bet on the table.
        for (int i = 0; i < 9; i++) {
            if (screen.places[i].lastUpdate > 0) {
                // the chip sound is played only once per deal
                if (first) {
                    if (screen.app.getSoundPlayer().soundEnabled)
                        screen.app.getSoundPlayer().sounds.get(screen.random.nextInt(3) + 1).play();
                    first = false;
                }
                total += screen.places[i].lastUpdate;
                // Each seat's chips start 0.1 fade durations after the previous seat, so with
                // fadeDuration2 = 1 seat 4 starts at 0.4 and seat 8 at 0.8.
                screen.dealerButton.addAction(Actions.delay(i * 0.1f * screen.fadeDuration2, Actions.run(new AnimateSeatBet(i))));
            }
        }

        // The logged amount is the new bets plus whatever the pot stack already held before this
        // deal.
        screen.eventLog.record("Deal", total + screen.dealerButton.total, "", null, null);

        if (total > 0) {
            // Waits 1.5 fade durations so the last staggered absorb (up to 0.8) and its
            // half-duration clear have finished before the label is recomputed.
            screen.app.topStage.addAction(Actions.delay(1.5f * screen.fadeDuration2, Actions.run(new UpdatePotLabel())));
            screen.timer.clear();
            screen.timer.scheduleTask(screen.refreshTask, screen.fadeDuration2 * 2);
        } else
            screen.busy = false;

    }

    DealCallback(TableScreen tableScreen) {
        this.screen = tableScreen;
    }

    /**
     * Runs later through an action, so it reads the seat's state at that moment rather than at
     * deal time.
     */
    class AnimateSeatBet implements Runnable {

        final int seat;

        @Override
        public void run() {
            screen.dealerButton.absorb(screen.places[seat].dealerButton, screen.places[seat].getX(), screen.places[seat].getY(), screen.fadeDuration2 * 0.5f);
            screen.places[seat].dealerButton.addAction(Actions.delay(screen.fadeDuration2 * 0.5f, Actions.run(new ClearSeatAction())));
            // Zeroing lastUpdate keeps this seat's bet from being counted again by a later pot
            // total.
            screen.places[seat].lastUpdate = 0;
        }

        AnimateSeatBet(int s) {
            this.seat = s;
        }

        class ClearSeatAction implements Runnable {
            @Override
            public void run() {
                // The seat's stack is dropped from the stage only after the absorb animation has
                // had its half duration.
                screen.places[seat].dealerButton.remove();
                if (screen.places[seat].dealerButton != null) {
                    screen.places[seat].dealerButton = null;
                }
            }

        }

    }

    class UpdatePotLabel implements Runnable {

        @Override
        public void run() {
            screen.dealerButton.refresh();
            // Any seat bet not yet absorbed is added to the pot stack total, so the label is right
            // even if some absorbs are still pending.
            long pot = 0;
            for (int i = 0; i < 9; i++)
                pot += screen.places[i].lastUpdate;
            if (screen.dealerButton != null) {
                pot += screen.dealerButton.total;
            }
            if (pot > 0) {
                screen.potLabel.setText(screen.app.getLocalizer().translate("Pot") + ": " + screen.app.formatCoins(pot));
                screen.potLabel.setVisible(true);
            } else {
                screen.potLabel.setVisible(false);
            }
        }

    }

}
