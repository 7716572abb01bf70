/*
 * Shows an amount as piles of chip images, with a coin label that counts up to it. app.splitChips
 * turns the amount into counts for 31 chip types, and every non-empty type gets a pile. The
 * highest type takes slot 0; slots sit three to a row, and each later row is shifted half a chip
 * right and raised. The constructor, refresh, addChips and absorb all recompute typeCount, offsetX
 * and rowSpacing from counts before placing piles through typeAt, so counts must be updated first.
 * imagesByType keeps each type's chips in stacking order so later merges can reuse them.
 */
package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;

import java.util.HashMap;
import java.util.Map;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

public class ChipStack extends Group {

	/**
	 * Chip images per type index, ordered from the bottom of each pile; addChips and absorb copy
	 * existing chips into larger arrays at the same indices.
	 */
	public HashMap<Integer, Image[]> imagesByType;

	public long[] counts;

	MainGame app;

	public ScaledLabel amountLabel;


	/**
	 * Running value shown while the label counts up; each finished count sets it back to 0.
	 */
	long animatedTotal=0;
	/**
	 * Amount the label settles on once a count finishes.
	 */
	public long total;

	public float chipWidth, chipHeight;

	/**
	 * offsetX is the horizontal shift that centres the used slots; rowSpacing is the rise between
	 * rows of slots.
	 */
	float offsetX, rowSpacing;

	int typeCount;

	public ChipStack(final float w, final float h, final long amount, final float targetX,
					 final float targetY, final float time) {
		this.app = (MainGame) Gdx.app.getApplicationListener();
		this.setSize(w, h);
		this.counts = new long[31];
		this.counts = app.splitChips(amount);
		this.total = amount;

		amountLabel = new ScaledLabel(app.formatCoins(0), app.getAppController().getYellowLabel(), 0.15f,
				Touchable.disabled, w, 0.3f * h, Align.center, 0, 0);
		this.addActor(amountLabel);
		// Counts the label up in eight steps 0.05s apart, each adding amount/8 by integer
		// division; when the total is a multiple of 100, the shown value is rounded down to
		// hundreds, so for 1000 the first step shows 100 instead of 125.
		for (int i = 0; i < 8; i++) {
			final int n = i;
			amountLabel.addAction(Actions.delay(n * 0.05f, Actions.run(new Runnable() {
				@Override
				public void run() {
					animatedTotal += amount / 8;
					if (total % 100 == 0) {
						amountLabel.setText(app.formatCoins(animatedTotal / 100 * 100));
					} else {
						amountLabel.setText(app.formatCoins(animatedTotal));
					}
				}
			})));
		}
		// The step at 0.4s adds the remainder, so the label ends exactly on amount: 1003 gives
		// eight steps of 125 and then +3.
		amountLabel.addAction(Actions.delay(0.4f, Actions.run(new Runnable() {
			@Override
			public void run() {
				animatedTotal += amount % 8;
				amountLabel.setText(app.formatCoins(animatedTotal));
				animatedTotal = 0;
			}
		})));

		imagesByType = new HashMap<>();

		// Chips are square, 0.3 of the stack height, and each row of slots rises by 0.8 of a chip.
		chipWidth = h * 0.3f;
		chipHeight = h * 0.3f;
		countTypes();
		offsetX = -0.5f * chipWidth;
		rowSpacing = chipHeight * 0.8f;
		// offsetX centres the used slots: with chipWidth 30 and width 300, one type sits at x 135,
		// two at 120 and 150, and three or more at 105, 135 and 165 in the first row, each spread
		// centred on 150.
		if (typeCount == 1) offsetX = 0.5f * chipWidth;
		else if (typeCount == 2) offsetX = 0.0f;
		// Slots are built from typeCount-1 down to 0, so the lowest non-empty type is built first
		// and the highest last.
		for (int j = typeCount - 1; j > -1; j--) {
			final int i = typeAt(j);
			final int slot = j;
			final int n = (int) counts[i];
			final Image[] images = new Image[n];
			for (int k = 0; k < counts[i]; k++) {
				final int m = k;
				final Image image = new Image(app.getAppController().chipDrawables[i]);
				image.setBounds(this.getWidth()*0.5f - chipWidth * 0.5f, this.getHeight()*0.5f,
						chipWidth, chipHeight);
				// Each chip starts centred at half height, jumps to targetX/targetY at once
				// because this moveTo has no duration, then slides to its slot over time. The slot
				// is at x = width/2 + offsetX + chipWidth*((j%3)-1) + chipWidth/2*(j/3) and y =
				// chipHeight + rowSpacing*(j/3) + k*chipHeight/9, so each further chip in a pile
				// sits a ninth of a chip higher.
				final MoveToAction move = Actions.moveTo(targetX, targetY);
				image.addAction(Actions.sequence(move,
						Actions.moveTo(this.getWidth()*0.5f +
								offsetX + chipWidth * ((j % 3) - 1)+0.5f*chipWidth*(j/3),
								+chipHeight + rowSpacing * (j / 3) +
										(k*chipHeight) / 9, time),
						Actions.run(new Runnable() {
			                   @Override
			                   public void run() {
			                       // Sets the slot position again when the slide ends, reading
			                       // offsetX when it runs rather than when the action was built.
			                       image.setPosition(getWidth()*0.5f +
										   offsetX + chipWidth * ((slot % 3) - 1)+0.5f*chipWidth*(slot/3),
								       +chipHeight + rowSpacing*(slot/3) +
										       (m*chipHeight) / 9);
			                   }
			               })));
				images[k] = image;
				image.setZIndex(m);
				this.addActor(images[k]);
			}
			imagesByType.put(i, images);
		}
	}

	/**
	 * Counts types with at least one chip; layout code and typeAt need this refreshed after every
	 * change to counts.
	 */
	public void countTypes() {
		typeCount = 0;
		for (int i = 0; i < 31; i++) {
			if (counts[i] > 0) typeCount++;
		}
	}

	/**
	 * Every chip glides to the bottom centre over 0.4s, then shrinks to half size and fades over
	 * 0.3s, and is then removed from the group; imagesByType itself is left unchanged, so callers
	 * replace it.
	 */
	public void clearImages() {
		for (Map.Entry<Integer, Image[]> image : imagesByType.entrySet()) {
			for (int i = 0; i < image.getValue().length; i++) {
				image.getValue()[i].addAction(Actions.sequence(Actions.moveTo(this.getWidth()*0.5f - chipWidth * 0.5f, chipHeight * 1.2f, 0.4f),
						Actions.parallel(Actions.scaleTo(0.5f, 0.5f, 0.3f), Actions.alpha(0.0f, 0.3f)),
						Actions.removeActor()));
			}
		}
	}

	/**
	 * Rebuilds the piles for the current total: old chips animate out while new ones rise from the
	 * centre to their slots over 0.4s; the label is left unchanged.
	 */
	public void refresh() {
		this.counts = app.splitChips(total);
		this.clearImages();
		imagesByType = null;
		imagesByType = new HashMap<>();
		countTypes();
		offsetX = -0.5f * chipWidth;
		rowSpacing = chipHeight * 0.8f;
		if (typeCount == 1) offsetX = 0.5f * chipWidth;
		else if (typeCount == 2) offsetX = 0.0f;
		for (int j = typeCount - 1; j > -1; j--) {
			final int i = typeAt(j);
			final int slot = j;
			final int n = (int) counts[i];
			final Image[] images = new Image[n];
			for (int k = 0; k < counts[i]; k++) {
				final int m = k;
				final Image image = new Image(app.getAppController().chipDrawables[i]);
				image.setBounds(this.getWidth() * 0.5f - chipWidth * 0.5f, this.getHeight() * 0.5f,
						chipWidth, chipHeight);
				image.addAction(Actions.sequence(Actions.moveTo(this.getWidth() * 0.5f + offsetX + chipWidth * ((j % 3) - 1) + 0.5f * chipWidth * (j / 3),
								+chipHeight + rowSpacing * (j / 3) + (k * chipHeight) / 9, 0.4f),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								image.setPosition(getWidth() * 0.5f + offsetX + chipWidth * ((slot % 3) - 1) + 0.5f * chipWidth * (slot / 3),
										+chipHeight + rowSpacing * (slot / 3) + (m * chipHeight) / 9);
							}
						})));
				images[k] = image;
				image.setZIndex(m);
				this.addActor(images[k]);
			}
			imagesByType.put(i, images);
		}
	}

	/**
	 * Adds the given per-type counts, re-lays out every pile and returns only the newly created
	 * chips, in creation order. Existing chips slide to their slot, which can shift when a new
	 * type changes slot numbers and offsetX; new chips jump to targetX/targetY and slide in from
	 * there.
	 */
	public Image[] addChips(long[] counts, final long amount, final float targetX,
							final float targetY, float time) {
		int chipCount = 0;
		for (int i = 0; i < 31; i++) chipCount += (int) counts[i];
		final Image[] images = new Image[chipCount];
		int k = 0;
		for (int i = 0; i < 31; i++) {
			this.counts[i] += counts[i];
		}
		countTypes();
		offsetX = -0.5f * chipWidth;
		rowSpacing = chipHeight * 0.8f;
		if (typeCount == 1) offsetX = 0.5f * chipWidth;
		else if (typeCount == 2) offsetX = 0.0f;
		for (int j = typeCount - 1; j > -1; j--) {
			final int i = typeAt(j);
			final int slot = j;
			// Piles are staggered by 0.05s per type index, unless time is 0, which makes every
			// move instant.
			float timeD = time + i * 0.05f;
			if (time == 0.0f) timeD = 0.0f;
			int start = 0;
			// Holds the whole pile: old chips keep their indices, and new ones fill from start
			// upward.
			Image[] images1 = new Image[(int)this.counts[i]];
			if (imagesByType.containsKey(i)) {
				start = imagesByType.get(i).length;
			}
			if (start > 0) {
				for (int l = 0; l < start; l++) {
					final int o = l;
					final Image image = imagesByType.get(i)[l];
					images1[l] = image;
					// A zero-duration move to the chip's own position, so an existing chip starts
					// its slide from where it already is.
					final MoveToAction move = Actions.moveTo(
							image.getX(), image.getY());
					image.addAction(Actions.sequence(move,
							Actions.moveTo(this.getWidth() * 0.5f + offsetX + chipWidth * ((j % 3) - 1) + 0.5f * chipWidth * (j / 3),
									+chipHeight + rowSpacing * (j / 3) +
											(l * chipHeight) / 9, timeD),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									image.setPosition(getWidth() * 0.5f + offsetX + chipWidth * ((slot % 3) - 1) + 0.5f * chipWidth * (slot / 3),
											+chipHeight + rowSpacing * (slot / 3) + (o * chipHeight) / 9);
								}
							})));
				}
			}
			if (start < (int)this.counts[i]) {
				for (int l = start; l < (int)this.counts[i]; l++) {
					final int o = l;
					final Image image = new Image(app.getAppController().chipDrawables[i]);
					image.setBounds(this.getWidth() * 0.5f - chipWidth * 0.5f, this.getHeight() * 0.5f,
							chipWidth, chipHeight);
					final MoveToAction move = Actions.moveTo(targetX, targetY);
					image.addAction(Actions.sequence(move,
							Actions.moveTo(this.getWidth() * 0.5f + offsetX + chipWidth * ((j % 3) - 1) + 0.5f * chipWidth * (j / 3),
									+chipHeight + rowSpacing * (j / 3) +
											(l * chipHeight) / 9, timeD),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									image.setPosition(getWidth() * 0.5f + offsetX + chipWidth * ((slot % 3) - 1) + 0.5f * chipWidth * (slot / 3),
											+chipHeight + rowSpacing * (slot / 3) + (o * chipHeight) / 9);
								}
							})));
					images1[l] = image;
					image.setZIndex(l);
					this.addActor(images1[l]);
					images[k] = image;
					k++;
				}
			}
			imagesByType.put(i, images1);
		}
		// Drops any count still running, shows the old total, then counts up from it: with total
		// 500 and amount 250 each step adds 31, and the 0.4s step shows 750 exactly.
		amountLabel.clearActions();
		amountLabel.setText(app.formatCoins(total));
		this.total = (animatedTotal = this.total) + amount;
		for (int i = 0; i < 8; i++) {
			amountLabel.addAction(Actions.delay(i * 0.05f, Actions.run(new Runnable() {
				@Override
				public void run() {
					animatedTotal += amount / 8;
					if (total % 100 == 0) {
						amountLabel.setText(app.formatCoins(animatedTotal / 100 * 100));
					} else {
						amountLabel.setText(app.formatCoins(animatedTotal));
					}
				}
			})));
		}
		amountLabel.addAction(Actions.delay(0.4f, Actions.run(new Runnable() {
			@Override
			public void run() {
				amountLabel.setText(app.formatCoins(total));
				animatedTotal = 0;
			}
		})));
		return images;
	}

	/**
	 * Merges another stack into this one: counts are summed, and the other stack's chip images are
	 * moved into this group instead of new ones being created; the label then counts up by
	 * other.total.
	 */
	public void absorb(final ChipStack other, final float targetX,
					 final float targetY, float time) {
		for (int i = 0; i < 31; i++) this.counts[i] += other.counts[i];
		countTypes();
		offsetX = -0.5f * chipWidth;
		rowSpacing = chipHeight * 0.8f;
		if (typeCount == 1) offsetX = 0.5f * chipWidth;
		else if (typeCount == 2) offsetX = 0.0f;
		for (int j = typeCount - 1; j > -1; j--) {
			final int i = typeAt(j);
			final int slot = j;
			float timeD = time + i * 0.05f;
			if (time == 0.0f) timeD = 0.0f;
			int start = 0;
			Image[] images = new Image[(int)this.counts[i]];
			if (imagesByType.containsKey(i)) {
				start = imagesByType.get(i).length;
			}
			if (start > 0) {
				for (int l = 0; l < start; l++) {
					final int o = l;
					final Image image = imagesByType.get(i)[l];
					images[l] = image;
					final MoveToAction move = Actions.moveTo(
							image.getX(), image.getY());
					image.addAction(Actions.sequence(move,
							Actions.moveTo(this.getWidth() * 0.5f + offsetX + chipWidth * ((j % 3) - 1) + 0.5f * chipWidth * (j / 3),
									+chipHeight + rowSpacing * (j / 3) +
											(l * chipHeight) / 9, timeD),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									image.setPosition(getWidth() * 0.5f + offsetX + chipWidth * ((slot % 3) - 1) + 0.5f * chipWidth * (slot / 3),
											+chipHeight + rowSpacing * (slot / 3) + (o * chipHeight) / 9);
								}
							})));
				}
			}
			// Chips past start come from the other stack's pile of the same type at index l-start,
			// so that pile must hold at least as many images as its count.
			for (int l = start; l < (int)this.counts[i]; l++) {
				final int o = l;
				final Image image = other.imagesByType.get(i)[l-start];
				// Moves the chip from the other stack's local coordinates into this stack's by
				// adding the other's position and subtracting this one's, then offsets by
				// targetX/targetY; the addActor call below detaches it from the other stack.
				image.setBounds(targetX + other.getX() + image.getX() - this.getX(),
						targetY + other.getY() + image.getY() - this.getY(),
						chipWidth, chipHeight);
				image.addAction(Actions.sequence(Actions.moveTo(this.getWidth() * 0.5f + offsetX + chipWidth * ((j % 3) - 1) + 0.5f * chipWidth * (j / 3),
								+chipHeight + rowSpacing * (j / 3) +
										(l * chipHeight) / 9, timeD),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									image.setPosition(getWidth() * 0.5f + offsetX + chipWidth * ((slot % 3) - 1) + 0.5f * chipWidth * (slot / 3),
											+chipHeight + rowSpacing * (slot / 3) + (o * chipHeight) / 9);
								}
							})));
				images[l] = image;
				image.setZIndex(l);
				this.addActor(images[l]);
			}
			imagesByType.put(i, images);
		}
		amountLabel.clearActions();
		amountLabel.setText(app.formatCoins(total));
		this.total = (animatedTotal = this.total) + other.total;
		for (int i = 0; i < 8; i++) {
			amountLabel.addAction(Actions.delay(i * 0.05f, Actions.run(new Runnable() {
				@Override
				public void run() {
					// Adds other.total/8 per step; the 0.4s step shows total directly, so any
					// remainder appears only at the end.
					animatedTotal += other.total / 8;
					if (total % 100 == 0) {
						amountLabel.setText(app.formatCoins(animatedTotal / 100 * 100));
					} else {
						amountLabel.setText(app.formatCoins(animatedTotal));
					}
				}
			})));
		}
		amountLabel.addAction(Actions.delay(0.4f, Actions.run(new Runnable() {
			@Override
			public void run() {
				amountLabel.setText(app.formatCoins(total));
				animatedTotal = 0;
			}
		})));
	}

	// Chip type of the index-th non-empty slot, counting down from the highest type.
	public int typeAt(int index) {
		int chipType = -1;
		// Starts at -1 so the first non-empty type from the top gets index 0; with chips only in
		// types 30 and 5, index 0 gives 30, index 1 gives 5, and index 2 finds no match and
		// returns -1.
		int count = -1;
		for (int i = 30; i > -1; i--) {
			if (counts[i] > 0) count++;
			if (count == index) {
				chipType = i;
				break;
			}
		}
		return chipType;
	}
	
}
