/*
 * Holds the poker lobby filter and table-creation options and keeps them in the application's
 * preferences. The constructor reads every persisted value, using the same defaults as the field
 * initializers, so the object reflects stored state as soon as it is created. Each setter except
 * setMin and setMax assigns its field and then calls save(), which writes all persisted fields at
 * once and flushes. Any new persisted option needs the same key in both the constructor and
 * save(), or it will not survive a restart.
 */
package com.pelmelin.poker.controllers;

import com.badlogic.gdx.Gdx;
import com.pelmelin.MainGame;

public class OptionsController {
    /**
     * Read from the "min" and "max" keys in the constructor, but save() writes neither key, so
     * setMin and setMax change only this object.
     */
    private long min = 20;
    private long max = 200;
    private long betMin = 100; //ставка
    private long betMax = 50000000;
    private long betLeft = 2000;
    private long betRight = 10000000000L;
    private boolean sitAndGo = true;
    private boolean lobbyTournament = true;
    private boolean holdemEnabled = true;
    private boolean omahaEnabled = true;
    private boolean studEnabled = true;
    private boolean drawEnabled = true;
    private boolean limitEnabled = true;
    private boolean potLimitEnabled = true;
    private boolean noLimitEnabled = true;
    private long bet = 100; //ставка

    /**
     * Each enum reserves ordinal 0 for NULL, so the real choices start at 1 (SMALL, LIMIT and
     * HOLDEM are 1). Only ordinals are stored, so reordering or inserting constants changes the
     * meaning of values already saved.
     */
    public enum GAME_TABLE_SIZE {NULL, SMALL, LARGE}
    public enum GAME_LIMITS {NULL,LIMIT, POT, NO}
    public enum GAME_TYPE {NULL,HOLDEM,OMAHA,STUD,DRAW}

    /**
     * Kept as int ordinals rather than enum values because they go to preferences through
     * getInteger and putInteger; callers compare against values such as
     * GAME_TYPE.HOLDEM.ordinal().
     */
    private int tableSize = GAME_TABLE_SIZE.SMALL.ordinal();
    private int gameType = GAME_TYPE.HOLDEM.ordinal();
    private int limit = GAME_LIMITS.LIMIT.ordinal();

    private boolean fast = false;
    private boolean isPrivate = false;
    private String password = "";

    /**
     * Public and never loaded or saved here, so their values last only as long as this object.
     */
    public String sound = "";
    public String player = "";
    public String field = "";

    /**
     * No initializer: both start false and then become true by default when the constructor reads
     * "sF" and "sNF".
     */
    private boolean speedFlop;
    private boolean speedNoFlop;

    /**
     * Needs Gdx.app to be set and its listener to be a MainGame, or the cast fails. Each read
     * falls back to the given default when the key is absent, so a first run gets the same values
     * as the field initializers.
     */
    public OptionsController() {
        MainGame app = (MainGame)Gdx.app.getApplicationListener();
        min = app.getAppController().getPreferences().getLong("min",20);
        max = app.getAppController().getPreferences().getLong("max",200);
        betLeft = app.getAppController().getPreferences().getLong("betLeft", 2000);
        betRight = app.getAppController().getPreferences().getLong("betRight", 10000000000L);
        betMin = app.getAppController().getPreferences().getLong("betMin",100);
        betMax = app.getAppController().getPreferences().getLong("betMax",50000000);
        sitAndGo = app.getAppController().getPreferences().getBoolean("st",true);
        lobbyTournament = app.getAppController().getPreferences().getBoolean("lt",true);
        holdemEnabled = app.getAppController().getPreferences().getBoolean("tHoldem",true);
        omahaEnabled = app.getAppController().getPreferences().getBoolean("tOmaha",true);
        studEnabled = app.getAppController().getPreferences().getBoolean("tStud",true);
        drawEnabled = app.getAppController().getPreferences().getBoolean("tDraw",true);
        limitEnabled = app.getAppController().getPreferences().getBoolean("lLimit",true);
        potLimitEnabled = app.getAppController().getPreferences().getBoolean("lPot",true);
        noLimitEnabled = app.getAppController().getPreferences().getBoolean("lNo",true);
        speedFlop = app.getAppController().getPreferences().getBoolean("sF",true);
        speedNoFlop = app.getAppController().getPreferences().getBoolean("sNF",true);
        bet = app.getAppController().getPreferences().getLong("bet",100);
        tableSize = app.getAppController().getPreferences().getInteger("tableSize", GAME_TABLE_SIZE.SMALL.ordinal());
        // The key contains a space; save() uses the identical "game type" string, and the two must
        // stay in sync.
        gameType = app.getAppController().getPreferences().getInteger("game type", GAME_TYPE.HOLDEM.ordinal());
        limit = app.getAppController().getPreferences().getInteger("limit", GAME_LIMITS.LIMIT.ordinal());
        fast = app.getAppController().getPreferences().getBoolean("fast", false);
        isPrivate = app.getAppController().getPreferences().getBoolean("isPrivate", false);
        password = app.getAppController().getPreferences().getString("password", "");
    }

    /**
     * Like every persisting setter below, this writes the whole option set, not only the changed
     * field, and flushes right away.
     */
    public void setBetLeft(long betLeft) {
        this.betLeft = betLeft;
        save();
    }

    public void setBetMax(long betMax) {
        this.betMax = betMax;
        save();
    }

    public void setBetMin(long betMin) {
        this.betMin = betMin;
        save();
    }

    public void setBetRight(long betRight) {
        this.betRight = betRight;
        save();
    }

    public void setFast(boolean fast) {
        this.fast = fast;
        save();
    }

    /**
     * Takes a GAME_LIMITS ordinal without range checks; the int is stored as given.
     */
    public void setLimit(int limit){
        this.limit = limit;
        save();
    }

    public void setLobbyTournament(boolean lobbyTournament){
        this.lobbyTournament = lobbyTournament;
        save();
    }

    public void setPassword(String password){
        this.password = password;
        save();
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
        save();
    }

    public void setSitAndGo(boolean sitAndGo){
        this.sitAndGo = sitAndGo;
        save();
    }

    /**
     * Takes a GAME_TABLE_SIZE ordinal; no range check is made before storing.
     */
    public void setTableSize(int tableSize) {
        this.tableSize = tableSize;
        save();
    }

    /**
     * Takes a GAME_TYPE ordinal; no range check is made before storing.
     */
    public void setGameType(int gameType) {
        this.gameType = gameType;
        save();
    }

    public void setLimitEnabled(boolean limitEnabled){
        this.limitEnabled = limitEnabled;
        save();
    }

    public void setNoLimitEnabled(boolean noLimitEnabled){
        this.noLimitEnabled = noLimitEnabled;
        save();
    }

    public void setPotLimitEnabled(boolean potLimitEnabled){
        this.potLimitEnabled = potLimitEnabled;
        save();
    }

    public void setSpeedFlop(boolean speedFlop) {
        this.speedFlop = speedFlop;
        save();
    }

    public void setSpeedNoFlop(boolean speedNoFlop) {
        this.speedNoFlop = speedNoFlop;
        save();
    }

    public void setDrawEnabled(boolean drawEnabled) {
        this.drawEnabled = drawEnabled;
        save();
    }

    public void setHoldemEnabled(boolean holdemEnabled) {
        this.holdemEnabled = holdemEnabled;
        save();
    }

    public void setOmahaEnabled(boolean omahaEnabled) {
        this.omahaEnabled = omahaEnabled;
        save();
    }

    public void setStudEnabled(boolean studEnabled) {
        this.studEnabled = studEnabled;
        save();
    }

    /**
     * Writes every persisted field under the same keys the constructor reads, then flushes.
     * Because the full set goes out on each call, any setter persists changes that were made in
     * memory earlier.
     */
    public void save(){
        MainGame app = (MainGame)Gdx.app.getApplicationListener();
        app.getAppController().getPreferences().putLong("betLeft", betLeft);
        app.getAppController().getPreferences().putLong("betRight", betRight);
        app.getAppController().getPreferences().putLong("betMin",betMin);
        app.getAppController().getPreferences().putLong("betMax",betMax);
        app.getAppController().getPreferences().putBoolean("st",sitAndGo);
        app.getAppController().getPreferences().putBoolean("lt",lobbyTournament);
        app.getAppController().getPreferences().putBoolean("tHoldem",holdemEnabled);
        app.getAppController().getPreferences().putBoolean("tOmaha",omahaEnabled);
        app.getAppController().getPreferences().putBoolean("tStud",studEnabled);
        app.getAppController().getPreferences().putBoolean("tDraw",drawEnabled);
        app.getAppController().getPreferences().putBoolean("lLimit",limitEnabled);
        app.getAppController().getPreferences().putBoolean("lPot",potLimitEnabled);
        app.getAppController().getPreferences().putBoolean("lNo",noLimitEnabled);
        app.getAppController().getPreferences().putBoolean("sF", speedFlop);
        app.getAppController().getPreferences().putBoolean("sNF", speedNoFlop);
        app.getAppController().getPreferences().putLong("bet", bet);
        app.getAppController().getPreferences().putInteger("tableSize", tableSize);
        app.getAppController().getPreferences().putInteger("game type", gameType);
        app.getAppController().getPreferences().putInteger("limit", limit);
        app.getAppController().getPreferences().putBoolean("fast", fast);
        app.getAppController().getPreferences().putBoolean("isPrivate", isPrivate);
        app.getAppController().getPreferences().putString("password", password);
        // Puts stay in the preferences object until flush() writes them to storage.
        app.getAppController().getPreferences().flush();
    }

    public void setBet(long bet) {
        this.bet = bet;
        save();
    }

    /**
     * Unlike the other setters, neither this nor setMin calls save().
     */
    public void setMax(long max){
        this.max = max;
    }

    public void setMin(long min){
        this.min = min;
    }

    public long getBet() {
        return bet;
    }

    public long getBetLeft() {
        return betLeft;
    }

    public long getBetMax() {
        return betMax;
    }

    public long getBetMin() {
        return betMin;
    }

    public long getBetRight() {
        return betRight;
    }

    public int getLimit() {
        return limit;
    }

    public long getMax(){
        return max;
    }

    public long getMin(){
        return min;
    }

    public String getPassword() {
        return password;
    }

    public int getTableSize() {
        return tableSize;
    }

    public int getGameType() {
        return gameType;
    }

    public boolean isFast() {
        return fast;
    }

    public boolean isLobbyTournament(){
        return this.lobbyTournament;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isSitAndGo() {
        return sitAndGo;
    }

    public boolean isLimitEnabled(){
        return this.limitEnabled;
    }

    public boolean isNoLimitEnabled(){
        return this.noLimitEnabled;
    }

    public boolean isPotLimitEnabled(){
        return this.potLimitEnabled;
    }

    public boolean isSpeedFlop() {
        return speedFlop;
    }

    public boolean isSpeedNoFlop() {
        return speedNoFlop;
    }

    public boolean isDrawEnabled() {
        return drawEnabled;
    }

    public boolean isHoldemEnabled() {
        return holdemEnabled;
    }

    public boolean isOmahaEnabled() {
        return omahaEnabled;
    }

    public boolean isStudEnabled() {
        return studEnabled;
    }
}
