package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ui.FontRenderer;

import alveren.LogoHost;

/**
 * The game's canvas: after the splash it loads the tables and the scene, then runs the game loop,
 * about 15 ticks a second, on the map or in the battle.
 */
public final class MainCanvas extends Canvas implements LogoHost, Runnable {

    /** While true a key hint is drawn at the bottom of the screen. */
    public boolean hintVisible;

    public MainCanvas() {
        this.setFullScreenMode(true);
    }

    public final void startWithSound() {
        SoundPlayer.unmute();
    }

    public final void startWithoutSound() {
        SoundPlayer.mute();
    }

    /**
     * If loading fails, the trace is printed and neither the music nor the loop thread starts.
     */
    public final void finishIntro() {
        try {
            loadGame();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        SoundPlayer.playMusic(4, true);
        new Thread(this).start();
    }

    /** The tables, the scene, and a new game's party: each scene PlayerActor with a role 0-2. */
    static void loadGame() throws java.io.IOException {
        Skill.loadTables();
        Goods.load();
        Equipment.load();
        ForgeRecipe.load();
        Alchemy.loadAll();
        DropTable.load();
        PlayerData.loadData();
        SoundPlayer.loadEffects();
        // A negative count gives an empty list instead of an exception.
        BattleUi.skills = new Skill[Math.max(0, Skill.getCount())];
        for (int i = 0; i < BattleUi.skills.length; i++) {
            BattleUi.skills[i] = new Skill(i);
        }
        GameData.loadScene();
        for (int i = 0; i < GameData.actorCount; i++) {
            Actor actor = GameData.getActor(GameData.actorIds[i]);
            if (actor instanceof PlayerActor && actor.attrs[16] >= 0 && actor.attrs[16] <= 2) {
                PlayerData.equipRole((PlayerActor) actor);
            }
        }
    }

    public final Canvas getCanvas() {
        return this;
    }

    /** One tick: the battle while there is one, else the player's keys and every flag-8 actor. */
    static void tick() {
        // A nonzero variable 60 ends the battle; the tests see 1 after a win, 2 after a defeat and
        // 3 after a flight.
        if (BattleScene.instance != null) {
            // The tutorial form (variable 40 at 1) shows the key hint until BattleScene clears it.
            if (GameData.getVar(40) == 1 && GameData.canvas != null) {
                GameData.canvas.hintVisible = true;
            }
            BattleScene.update();
            if (GameData.getVar(60) != 0) {
                BattleScene.finish();
                SoundPlayer.resumeMusic();
            }
            return;
        }
        GameData.player.onStart();
        for (int i = 0; i < GameData.actorCount; i++) {
            Actor actor = GameData.getActor(GameData.actorIds[i]);
            if (actor != null && actor.hasFlags(8)) {
                actor.tick();
            }
        }
    }

    public final void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // Key events lock Input.class too, so none can land between the tick and the clear and
            // be lost.
            synchronized (Input.class) {
                tick();
                Input.clear();
            }
            this.repaint();
            this.serviceRepaints();
            try {
                // A tick every 66 ms is about 15 a second; a 20 ms tick sleeps 46 ms. The 5 ms
                // floor still yields to the key and paint threads when a tick overruns.
                Thread.sleep(Math.max(5, 66 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        // The screen stays black until the scene has loaded a map.
        if (GameData.map == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        if (BattleScene.instance != null) {
            BattleScene.paint(g);
        } else {
            GameData.map.draw(g, Camera.getX(), Camera.getY());
            for (int i = 0; i < GameData.actorCount; i++) {
                Actor actor = GameData.getActor(GameData.actorIds[i]);
                if (actor != null && actor.hasFlags(8) && actor.getModel() != null) {
                    // Actors sit at world coordinates, drawn relative to the camera's top-left.
                    actor.draw(g, actor.attrs[8] - Camera.getX(), actor.attrs[9] - Camera.getY());
                }
            }
        }
        if (hintVisible) {
            // Drawn last, so the hint lies over both the battle and the map.
            FontRenderer.drawString(g, "\u63094\u952e\u7ee7\u7eed", 120, 300, Graphics.HCENTER | Graphics.TOP, 0xffff00, 1);
        }
    }

    protected final void keyPressed(int key) {
        Input.keyDown(Input.bitOf(key, gameAction(key)));
    }

    protected final void keyReleased(int key) {
        Input.keyUp(Input.bitOf(key, gameAction(key)));
    }

    /**
     * getGameAction throws for a code that is no key; 0 then gives no direction bit.
     */
    private int gameAction(int key) {
        try {
            return getGameAction(key);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
