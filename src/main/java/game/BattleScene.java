/*
 * Runs a turn-based battle between up to three units in slots 0–2 (the player side) and up to
 * three in slots 3–5 (the enemy side), with all battle state held in static fields. start fills
 * the six slots from actor ids in instance.attrs and builds the first turn order. After that, each
 * frame update steps a phase state machine: turn start in 1, command menu in 2, target choice in
 * 9, action playback in 4, enemy choice in 12, and results in 11, 17 and 18. paint draws the
 * background, unit sprites, markers and phase overlays. Action playback follows per-frame codes
 * read from the acting unit's sprite and from spawned effect animations, and up to two more party
 * members can join a running skill as attacker and defender. finish releases the units and clears
 * instance, so start must run before update or paint.
 */
package game;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.FontRenderer;

public final class BattleScene extends Actor {
	// static variables
	private static Hero currentUnit;
	/**
	 * Current state of the battle state machine; update dispatches on it and paint uses it to pick
	 * overlays and marker rules.
	 */
	private static byte phase;
	/**
	 * Phase in force before the last setPhase call; cycleTarget reads it on cancel to return to
	 * the menu that opened target selection.
	 */
	private static byte prevPhase;
	/**
	 * Number of units buildTurnOrder found present and carrying neither flag 128 nor 256; only
	 * that many leading entries of turnOrder are written.
	 */
	private static int activeCount;
	/**
	 * Slots of the active units in speed order, rotated by buildTurnOrder so the unit now acting
	 * comes first.
	 */
	private static short[] turnOrder;
	/**
	 * All six slots at fixed indices, 0–2 player side and 3–5 enemy side; an entry stays null when
	 * no unit was placed there.
	 */
	private static Hero[] units;
	/**
	 * Rebuilt on every buildTurnOrder call to hold only the player-side units still able to act,
	 * in slot order, so its length shrinks as units drop out.
	 */
	private static Hero[] playerUnits;
	/**
	 * Enemy-side counterpart of playerUnits, rebuilt the same way on each turn start.
	 */
	private static Hero[] enemyUnits;
	/**
	 * Scene actor whose attrs give unit ids, background, layout mode, battle type and result
	 * variables; set by start and set to null by finish.
	 */
	public static BattleScene instance;
	/**
	 * Counts turns started in phase 1; start resets it to 0.
	 */
	private static int actionCount;
	/**
	 * Wraps back to 0 once it reaches the ANIM_CYCLE group size, and only advances while
	 * GameData.animating is set.
	 */
	private static int animTick;
	/**
	 * Frames since the last setPhase; most phases run their setup only when it equals 1, and
	 * phases 12 and 17 also act when it reaches 10.
	 */
	private static int phaseTick;
	/**
	 * Second half of the setup guard. Tick-1 setup runs only when the phase was entered with
	 * resetPhaseTick true, so setPhase(x, false) re-enters a phase without repeating its setup.
	 */
	private static boolean phaseEntered;
	/**
	 * Slot of the unit whose turn it is, or -1 before the first turn; buildTurnOrder moves it to
	 * the next active unit in speed order.
	 */
	private static int currentIndex;
	/**
	 * One quick skill per party member, indexed by the unit's params[9]; key 16 in the command
	 * menu uses it directly when it is set.
	 */
	public static Skill[] slots;
	/**
	 * Phase that phase 10 switches to once the camera stops moving; -1 when none is pending.
	 */
	private static byte pendingPhase;
	/**
	 * True while the outcome banner is still playing in phases 11 and 18; paint clears it when
	 * drawOutcome reports it is done.
	 */
	private static boolean textActive;
	/**
	 * True while the rewards panel is shown; showResult fills resultText on the first frame it
	 * sees this set.
	 */
	private static boolean resultPending;
	/**
	 * True while paint shows the level-up list in phase 11.
	 */
	private static boolean listActive;
	/**
	 * Set in showResult when any party member reached a higher level; while true, showResult does
	 * not move on to phase 17.
	 */
	public static boolean levelUp;
	private static int[] levelUpFlags; // level up flags per unit
	/**
	 * Three rewards lines: the gold total, the summed params[10] of the enemies, and the names of
	 * the drops; null until computed.
	 */
	private static String[] resultText;
	/**
	 * Per party member, indexed by params[9], a copy of selected params taken before levelUpTo
	 * runs, so the values from before the level-up stay available.
	 */
	public static int[][] savedStats;
	/**
	 * Value 3 is set when an escape succeeds; 0 while the battle runs.
	 */
	private static byte resultType; // 1 = player won, 2 = enemy won
	private static Element chosenAction; // skill/item currently being used
	/**
	 * Result of the escape roll in phase 16; forced to false when instance.attrs[16] is 1 or 2.
	 */
	private static boolean victory;
	/**
	 * True while the escape animation plays; phase 16 waits for paint to clear it before acting on
	 * victory.
	 */
	private static boolean resultShown;
	/**
	 * Candidate targets from getTargets for the choice in progress; targetIndex indexes it for
	 * single-target actions.
	 */
	private static Hero[] targets;
	/**
	 * Full-screen effects spawned by the current unit's code 7; compactEffects turns the array
	 * into null once every effect has finished, and runAction waits for that null.
	 */
	private static Animation[] currentEffects;
	/**
	 * Full-screen effects of the joining attacker, managed like currentEffects.
	 */
	private static Animation[] attackerEffects;
	/**
	 * Full-screen effects of the joining defender, managed like currentEffects.
	 */
	private static Animation[] defenderEffects;
	/**
	 * Position in the current skill's property-10 effect list; each spawned skill effect advances
	 * it, and it returns to 0 when the action ends.
	 */
	private static int currentEffectIndex;
	private static int attackerEffectIndex;
	private static int defenderEffectIndex;
	/**
	 * Array copy of selectedUnits made by buildTargetArray; every damage and effect code acts on
	 * these units. It is nulled at turn start and when target choice is cancelled.
	 */
	private static Hero[] targetUnits;
	/**
	 * Index into targets of the chosen unit, or -1 for a whole-side action; a negative value makes
	 * the mover go to shared slot 12.
	 */
	private static int targetIndex;
	private static int attackerTargetIndex;
	private static int defenderTargetIndex;
	/**
	 * Units currently highlighted or chosen. The main action and both joiners share it:
	 * selectAttacker and selectDefender append to it, and their buildTargetArray call replaces
	 * targetUnits, which the main action also reads.
	 */
	private static Vector selectedUnits;
	/**
	 * Vertical offset added to the background while a screen shake runs; 0 otherwise.
	 */
	private static int shakeOffset;
	/**
	 * Centre points of the UNIT_SLOTS regions. Indices 0–5 are home spots, 6–11 are approach spots
	 * reached as slotIndex + 6, and 12 is the spot for whole-side actions.
	 */
	private static short[][] slotPositions;
	/**
	 * Frames spent in the current charge window; beginCharge resets it.
	 */
	private static int holdTicks;
	/**
	 * True while update waits for a key press in a charge window opened by action code 8.
	 */
	private static boolean charging;
	/**
	 * Set by action code 10. On a successful charge the unit jumps to the next frame whose action
	 * code is 9; otherwise skipToFrame receives -1.
	 */
	private static boolean selectItem;
	/**
	 * 0 while waiting, 1 after key mask 16512 with tryAct succeeding, 2 after any other key or a
	 * failed tryAct.
	 */
	private static byte chargeResult;
	/**
	 * Budget for joining actions, set to 1000 by start; each successful selectAttacker or
	 * selectDefender uses one, and both refuse at 0.
	 */
	private static short actionsLeft;
	/**
	 * True while a party member who joined the current skill is playing its own action in update.
	 */
	private static boolean attackerActing;
	/**
	 * Slot of the joining attacker; which key calls the defender depends on it together with
	 * currentIndex.
	 */
	private static short attackerIndex;
	/**
	 * Frames since the attacker joined. Tick 1 runs its setup, and it cannot count as finished
	 * until the tick passes 2.
	 */
	private static short attackerTick;
	private static Hero attacker;
	private static Element attackerAction;
	/**
	 * True while the third party member, called in during the attacker's action, plays its own
	 * action.
	 */
	private static boolean defenderActing;
	private static short defenderIndex;
	private static short defenderTick;
	private static Hero defender;
	private static Element defenderAction;

	// static constructor
	static {
		// The -1 values mean no target or pending phase yet; slots and levelUpFlags are sized for
		// three party members.
		targetIndex = -1;
		pendingPhase = -1;
		slots = new Skill[3];
		levelUpFlags = new int[3];
		attackerTargetIndex = -1;
		defenderTargetIndex = -1;
	}

	/**
	 * Sets up a battle from the scene actor. Player slots 0–2 come from attrs 17, 19 and 21, and
	 * enemy slots 3–5 from attrs 18, 20 and 22. It then resets per-battle unit state, builds a
	 * turn order and switches to battle music. It must run before paint or update, which read
	 * units and slotPositions.
	 */
	public static void start(BattleScene inst) {
		instance = inst;
		animTick = 0;
		levelUpFlags = new int[3];
		int[][] regionData = BattleUi.buildRegionRects(BattleUi.UNIT_SLOTS);
		slotPositions = new short[regionData.length][2];
		for(int i = 0; i < slotPositions.length; i++) {
			// Region rows hold x, y, width and height at indices 1–4, so the centre is x + w/2, y
			// + h/2; for example x 20 and w 40 give 40.
			slotPositions[i][0] = (short)(regionData[i][1] + regionData[i][3] / 2);
			slotPositions[i][1] = (short)(regionData[i][2] + regionData[i][4] / 2);
		}
		units = new Hero[6];
		playerUnits = new Hero[3];
		enemyUnits = new Hero[3];
		int layoutMode = instance.attrs[27];
		// Layout mode 1 replaces each player-side unit with the party role its attrs[18] names,
		// after copying the battle actor's data into that role.
		boolean syncRoles = layoutMode == 1;
		Hero unit = (Hero) GameData.getActor(instance.attrs[17]);
		if(syncRoles && unit != null) {
			Hero roleUnit = PlayerData.getRole(unit.attrs[18]);
			if(roleUnit != null) {
				// Params are copied only when variable 16 is 1, while attrs are always copied.
				// Fresh arrays keep the role from sharing arrays with the battle actor.
				if(GameData.getVar(16) == 1) {
					roleUnit.params = new int[unit.params.length];
					System.arraycopy(unit.params, 0, roleUnit.params, 0, unit.params.length);
				}
				roleUnit.attrs = new short[unit.attrs.length];
				System.arraycopy(unit.attrs, 0, roleUnit.attrs, 0, unit.attrs.length);
			}
			// When no role matches, unit becomes null and placeUnit leaves the slot empty.
			unit = roleUnit;
		}
		if(unit != null) {
			// Player-side units are marked active; the enemy units below are marked inactive.
			unit.active = true;
		}
		placeUnit(unit, 0);
		unit = (Hero) GameData.getActor(instance.attrs[19]);
		if(syncRoles && unit != null) {
			Hero roleUnit = PlayerData.getRole(unit.attrs[18]);
			if(roleUnit != null) {
				if(GameData.getVar(16) == 1) {
					roleUnit.params = new int[unit.params.length];
					System.arraycopy(unit.params, 0, roleUnit.params, 0, unit.params.length);
				}
				roleUnit.attrs = new short[unit.attrs.length];
				System.arraycopy(unit.attrs, 0, roleUnit.attrs, 0, unit.attrs.length);
			}
			unit = roleUnit;
		}
		if(unit != null) {
			unit.active = true;
		}
		placeUnit(unit, 1);
		unit = (Hero) GameData.getActor(instance.attrs[21]);
		if(syncRoles && unit != null) {
			Hero roleUnit = PlayerData.getRole(unit.attrs[18]);
			if(roleUnit != null) {
				if(GameData.getVar(16) == 1) {
					roleUnit.params = new int[unit.params.length];
					System.arraycopy(unit.params, 0, roleUnit.params, 0, unit.params.length);
				}
				roleUnit.attrs = new short[unit.attrs.length];
				System.arraycopy(unit.attrs, 0, roleUnit.attrs, 0, unit.attrs.length);
			}
			unit = roleUnit;
		}
		if(unit != null) {
			unit.active = true;
		}
		placeUnit(unit, 2);
		// Enemy slots are filled straight from the actor ids, with no role replacement.
		unit = (Hero) GameData.getActor(instance.attrs[18]);
		if(unit != null) {
			unit.active = false;
		}
		placeUnit(unit, 3);
		unit = (Hero) GameData.getActor(instance.attrs[20]);
		if(unit != null) {
			unit.active = false;
		}
		placeUnit(unit, 4);
		unit = (Hero) GameData.getActor(instance.attrs[22]);
		if(unit != null) {
			unit.active = false;
		}
		placeUnit(unit, 5);
		// Clears both status effects (type and remaining-turn counter) on every placed unit;
		// initUnit refills current values only for enemies.
		for(int i = 0; i < units.length; i++) {
			unit = units[i];
			if(unit == null) continue;
			unit.primaryType = 0;
			unit.primaryValue = 0;
			unit.secondaryType = 0;
			unit.secondaryValue = 0;
			switch(i) {
			case 0:
			case 1:
			case 2:
				initUnit(unit, false);
				break;
			case 3:
			case 4:
			case 5:
				initUnit(unit, true);
				break;
			}
		}
		// Phase 1 runs the first turn start on the next update.
		phase = 1;
		actionCount = 0;
		turnOrder = new short[6];
		buildTurnOrder();
		resultType = 0;
		currentUnit = null;
		// Reset after the buildTurnOrder call above, so the call in phase 1 starts the order at
		// the fastest active unit.
		currentIndex = -1;
		// Variable 60 receives the outcome in phase 17 (1 win, 2 loss, 3 escape) and stays 0 while
		// the battle runs.
		GameData.setVar(60, 0);
		// Stores the current track before the battle music replaces it.
		SoundPlayer.saveTrack();
		SoundPlayer.stopMusic();
		SoundPlayer.playMusic(6, true);
		PlayerData.getActiveRoles();
		// Starts the battle with every active role's leveledUp marker cleared.
		for(int i = 0; i < PlayerData.getActiveRoles().length; i++) {
			if(PlayerData.getActiveRoles()[i] != null) {
				PlayerData.getActiveRoles()[i].leveledUp = false;
			}
		}
		actionsLeft = 1000;
	}

	/**
	 * Prepares a unit for battle. It sets flags 16 and 8 (update ticks only units with flag 8),
	 * clears flags 128 and 256 so it counts as active and visible, clears floating text, and sets
	 * mode 0 at stance attrs[15]. With flipParams, params[3] and params[5] are refilled from
	 * params[2] and params[4].
	 */
	private static void initUnit(Hero unit, boolean flipParams) {
		unit.addFlags(16);
		unit.addFlags(8);
		unit.clearFlags(128);
		unit.clearFlags(256);
		if(flipParams) {
			unit.params[3] = unit.params[2];
			unit.params[5] = unit.params[4];
		}
		unit.clearFloatText();
		unit.setMode((short)0);
		unit.placeAt((short)0, unit.attrs[15]);
	}

	/**
	 * Restarts phaseTick at 0 so the next update sees tick 1; resetPhaseTick decides whether that
	 * tick-1 setup runs.
	 */
	private static void setPhase(byte newPhase, boolean resetPhaseTick) {
		prevPhase = phase;
		phase = newPhase;
		phaseTick = 0;
		phaseEntered = resetPhaseTick;
	}

	/**
	 * Draws one frame: the shaken background, any screen fade, unit sprites and markers, the phase
	 * overlay, then the battle UI and character list on top. It also advances shake, fade and
	 * animTick state, so it should be called once per frame.
	 */
	public static void paint(Graphics graphics) {
		// battle phase rendering
		if(GameData.shakeTicks > 0) {
			// The sign alternates each frame, so the background jitters by shakeAmount up and
			// down.
			shakeOffset = GameData.shakeFlip ? -GameData.shakeAmount : GameData.shakeAmount;
			GameData.shakeFlip = !GameData.shakeFlip;

			// Once shakeTicks reaches zero the offset goes back to 0, so the background stops where
			// it started.
			if(--GameData.shakeTicks <= 0) {
				GameData.shakeTicks = 0;
				shakeOffset = 0;
			}
		}
		// A negative background id draws a black 240×320 fill instead.
		if(instance.attrs[29] >= 0) {
			Actor backgroundActor = GameData.getActor(instance.attrs[29]);
			backgroundActor.draw(graphics, 120, 160 + shakeOffset);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}
		// Flag 8 fades in toward 255 and flag 16 fades out toward 0, by fadeStep per frame; for
		// example step 100 goes 100, 200, then clamps at 255. When the fade-out reaches 0 or
		// below, &= -17 clears flag 16.
		if((GameData.screenFlags & 8) != 0 || (GameData.screenFlags & 16) != 0) {
			if((GameData.screenFlags & 8) != 0) {
				if(GameData.fadeAlpha < 255 && (GameData.fadeAlpha += GameData.fadeStep) >= 255) {
					GameData.fadeAlpha = 255;
				}
			} else if(GameData.fadeAlpha > 0 && (GameData.fadeAlpha -= GameData.fadeStep) <= 0) {
				GameData.screenFlags &= -17;
			}
		}
		if(GameData.fadeAlpha > 0) {
			// Alpha goes into the top byte above fadeColor's RGB.
			GameUtils.fillScreenPolygon(graphics, 0, 0, 240, 320, (GameData.fadeAlpha << 24) + GameData.fadeColor);
		}
		MapRenderer.clearSprites();
		// hideMarker hides the current-unit marker while a selected target shows in phase 9, and
		// always during phase 4.
		boolean hideMarker = false;
		for(int i = 0; i < units.length; i++) {
			Hero unit = units[i];
			if(unit != null && !unit.hasFlags(256)) {
				// Each sprite carries its slot number as its id.
				MapRenderer.addSprite((short)i, (byte)4, unit.posX, unit.posY, (short)0);
				if(phase == 9 && selectedUnits != null && selectedUnits.contains(unit)) {
					hideMarker = true;
				}
				if(phase == 4) {
					hideMarker = true;
				}
			}
		}
		Animation.updateAll();
		for(int i = 0; i < units.length; i++) {
			Hero unit = units[i];
			if(unit != null && !unit.hasFlags(256)) {
				short x = unit.posX;
				short y = unit.posY;
				if(phase == 9 && selectedUnits != null && selectedUnits.contains(unit)) {
					BattleUi.drawMarker(graphics, (byte)0, x, y);
				}
				// The current-unit marker is skipped whenever hideMarker was set in the loop
				// above.
				if(currentUnit == unit && hideMarker == false) {
					BattleUi.drawMarker(graphics, (byte)1, x, y);
				}
			}
		}
		if(GameData.animating) {
			animTick++;
			// animTick wraps to 0 on reaching the cycle length; for a group size of 4 it runs 0,
			// 1, 2, 3, 0.
			if(animTick >= BattleUi.getGroupSize(BattleUi.ANIM_CYCLE)) {
				animTick = 0;
			}
		}
		MapRenderer.drawSprites(graphics);
		MapRenderer.drawOverlay(graphics);
		switch(phase) {
		case 9:
			// status effect of the highlighted target
			if(targets != null && targetIndex >= 0) {
				int[] frame = BattleUi.buildRegionRects(BattleUi.BATTLE_BOXES)[35];
				BattleUi.drawFrame(graphics, BattleUi.BATTLE_BOXES + 9, frame);
				// Only single-target actions (cost level 1 or 3) show a status line, picked by the
				// highlighted target's primaryType 1–4; other types show nothing.
				switch(chosenAction.getCostLevel()) {
				case 1:
				case 3:
					switch(targets[targetIndex].primaryType) {
					case 1:
						FontRenderer.drawString(graphics, "\u6b64\u654c\u4eba\u9632\u5fa1\u529b\u4e0b\u964d",
								frame[1] + frame[3] / 2, frame[2], Graphics.HCENTER | Graphics.TOP, 65280, 0);
						break;
					case 2:
						FontRenderer.drawString(graphics, "\u6b64\u654c\u4eba\u653b\u51fb\u529b\u4e0b\u964d",
								frame[1] + frame[3] / 2, frame[2], Graphics.HCENTER | Graphics.TOP, 65280, 0);
						break;
					case 3:
						FontRenderer.drawString(graphics, "\u6b64\u654c\u4eba\u65e0\u6cd5\u884c\u52a8",
								frame[1] + frame[3] / 2, frame[2], Graphics.HCENTER | Graphics.TOP, 65280, 0);
						break;
					case 4:
						FontRenderer.drawString(graphics,
								"\u6b64\u654c\u4eba\u4e2d\u6bd2\uff0c\u6bcf\u56de\u5408\u635f\u5931\u751f\u547d",
								frame[1] + frame[3] / 2, frame[2], Graphics.HCENTER | Graphics.TOP, 65280, 0);
						break;
					}
					break;
				}
			}
			break;
		case 11:
			if(textActive) {
				// drawOutcome returns true when finished; the rewards panel then starts and
				// showResult computes its text.
				if(!(textActive = !BattleUi.drawOutcome(graphics, resultType == 1))) {
					resultPending = true;
					BattleUi.showRewards();
				}
			} else if(listActive) {
				// Collects the party members flagged in levelUpFlags, whose indices follow
				// playerUnits order as set in showResult.
				int count = 0;
				for(int i = 0; i < levelUpFlags.length; i++) {
					if(levelUpFlags[i] == 1) {
						count++;
					}
				}
				Hero[] leveled = new Hero[count];
				int index = 0;
				for(int i = 0; i < levelUpFlags.length; i++) {
					if(levelUpFlags[i] == 1) {
						leveled[index++] = playerUnits[i];
					}
				}
				listActive = !BattleUi.drawLevelUps(graphics, leveled);
			}
			// When the rewards panel finishes and a level-up happened, the level-up list follows.
			if(resultPending && !(resultPending = !BattleUi.drawRewards(graphics, resultText)) && levelUp) {
				BattleUi.showLevelUps();
				listActive = true;
			}
			// Clears leveledUp on the first active role that has it, one role per frame.
			PlayerData.getActiveRoles();
			for(int i = 0; i < PlayerData.getActiveRoles().length; i++) {
				if(PlayerData.getActiveRoles()[i] != null && PlayerData.getActiveRoles()[i].leveledUp) {
					PlayerData.getActiveRoles()[i].leveledUp = false;
					break;
				}
			}
			break;
		case 16:
			if(resultShown) {
				// The escape animation ends when drawEscape returns true, which lets phase 16 act
				// on the result.
				resultShown = !BattleUi.drawEscape(graphics, victory);
			}
			break;
		case 18:
			if(textActive) {
				textActive = !BattleUi.drawOutcome(graphics, resultType == 1);
			}
			break;
		}

		BattleUi.paint(graphics);
		BattleUi.drawCharacterList(graphics, playerUnits, enemyUnits, targetUnits);
	}

	/**
	 * Advances the battle one frame. It resolves a pending charge, ticks every unit with flag 8,
	 * plays the joining attacker and defender, then runs the current phase.
	 */
	public static void update() {
		// battle phase updates
		phaseTick++;
		// A charge window waits for any key. Key mask 16512 succeeds only if tryAct allows it, and
		// anything else fails.
		if(charging) {
			holdTicks++;
			if(Input.anyPressed()) {
				if(Input.isPressed(16512) && currentUnit.tryAct()) {
					Input.clear();
					chargeResult = 1;
				} else {
					Input.clear();
					chargeResult = 2;
				}
			}
			if(chargeResult != 0) {
				charging = false;
				int itemIndex = -1;
				// With selectItem set, searches forward from the current frame for the first frame
				// whose action code is 9; itemIndex stays -1 if there is none.
				if(selectItem) {
					Sprite model = currentUnit.getModel();
					for(int j = currentUnit.frameState[0]; j < model.getFrameCount(currentUnit.attrs[7]); j++) {
						if(model.getAction(currentUnit.attrs[7], j) == 9) {
							itemIndex = j;
							break;
						}
					}
				}
				switch(chargeResult) {
				case 1:
					currentUnit.skipToFrame(itemIndex);
					break;
				case 2:
					currentUnit.resetToIdle();
					break;
				}
			}
		}
		for(int i = 0; i < units.length; i++) {
			Actor actor;
			if((actor = units[i]) != null && actor.hasFlags(8)) {
				actor.tick();
			}
		}
		// The attacker block replays the same per-frame action codes as runAction, using attacker,
		// attackerAction and attackerTargetIndex. break attackerBlock ends the block for this
		// frame when a code 1 or 2 arrives with no targets.
		attackerBlock:
		if(attackerActing) {
			// On the first frame it clears the highlight set, applies the skill's stat bonus and
			// enters mode 2, using the skill's property 5 as stance when it is not negative.
			if(++attackerTick == 1) {
				selectedUnits.removeAllElements();
				short extraData = -1;
				if(attackerAction instanceof Skill) {
					attacker.applyStatBonus((Skill)attackerAction);
					extraData = ((Skill)attackerAction).getProperty(5, 0);
				}
				attacker.setMode((short)2);
				if(extraData >= 0) {
					attacker.setStance(extraData);
				}
			}
			// Action codes: 1 applies the action to each target, 2 puts targets in mode 5 with the
			// actor's frame time as stance, 3 moves to the approach slot, 4 returns home, 5–7
			// spawn effects on self, targets or screen, 8–10 drive the charge window, and 11 plays
			// a sound.
			switch(queryUnitAction(attacker, (byte)0)) {
			case 1:
				if(targetUnits != null) {
					int modeIndex = attacker.getFrameTime();
					for(int i = 0; i < targetUnits.length; i++) {
						Hero unit;
						(unit = targetUnits[i]).takeAction(attacker, attackerAction, modeIndex);
					}
					break;
				}
				break attackerBlock;
			case 2:
				if(targetUnits != null) {
					int modeIndex = attacker.getFrameTime();
					for(int i = 0; i < targetUnits.length; i++) {
						Actor actor;
						(actor = targetUnits[i]).setMode((short)5);
						actor.setStance((short)modeIndex);
					}
					break;
				}
				break attackerBlock;
			case 3: {
				byte slot;
				// A negative target index means a whole-side action, so the unit moves to shared
				// slot 12. Otherwise it moves to approach slot slotIndex + 6 of the first target.
				if(attackerTargetIndex < 0) {
					// For example, a single target in slot 4 sends the attacker to approach slot
					// 10.
					slot = 12;
				} else {
					slot = (byte)(targetUnits[0].slotIndex + 6);
				}
				attacker.moveTo(slotPositions[slot][0], slotPositions[slot][1]);
				break;
			}
			case 4:
				attacker.returnHome();
				break;
			case 5:
				// Skills take effect ids from their property-10 list and advance
				// attackerEffectIndex only when an id exists; other actions use the frame's
				// parameter.
				if(attackerAction instanceof Skill) {
					if(attackerAction.getProperty(10, attackerEffectIndex) >= 0) {
						attacker.addEffect(new Animation(GameData.effectImages, attackerAction.getProperty(10, attackerEffectIndex), 1, false));
						attackerEffectIndex++;
					}
					break;
				}
				attacker.addEffect(new Animation(GameData.effectImages, (short)queryUnitAction(attacker, (byte)2), 1, false));
				break;
			case 6:
				if(attackerAction instanceof Skill) {
					for(int i = 0; i < targetUnits.length; i++) {
						Hero unit = targetUnits[i];
						if(attackerAction.getProperty(10, attackerEffectIndex) >= 0) {
							unit.addEffect(new Animation(GameData.effectImages, attackerAction.getProperty(10, attackerEffectIndex), 1, false));
						}
					}
					attackerEffectIndex++;
					break;
				}
				for(int i = 0; i < targetUnits.length; i++) {
					Hero unit;
					(unit = targetUnits[i]).addEffect(new Animation(GameData.effectImages, (short)queryUnitAction(attacker, (byte)2), 1, false));
				}
				break;
			case 7:
				// Adds a full-screen effect at the screen centre (120,160) in the new last slot of
				// the grown array.
				attackerEffects = growEffects(attackerEffects);
				if(attackerAction instanceof Skill) {
					if(attackerAction.getProperty(10, attackerEffectIndex) >= 0) {
						attackerEffects[attackerEffects.length - 1] = Animation.create(GameData.effectImages, attackerAction.getProperty(10, attackerEffectIndex), (short)120, (short)160, (short)1, 1, false);
						attackerEffectIndex++;
					}
					break;
				}
				attackerEffects[attackerEffects.length - 1] = Animation.create(GameData.effectImages, (short)queryUnitAction(attacker, (byte)2), (short)120, (short)160, (short)1, 1, false);
				break;
			case 8:
				beginCharge();
				break;
			case 9:
				cancelCharge();
				break;
			case 10:
				selectItem = true;
				break;
			case 11: // Play sound effect
				SoundPlayer.playEffect(queryUnitAction(attacker, (byte)2));
				break;
			}
			// Screen-effect codes: 1 and 3 fade in, 2 and 4 fade out, to black (0) or white
			// (16777215); 7 and 8 set screen modes 4 and 0.
			switch(queryUnitAction(attacker, (byte)1)) {
			case 1:
				GameData.startFade(8, 100, 0);
				break;
			case 2:
				GameData.startFade(16, 100, 0);
				break;
			case 3:
				GameData.startFade(8, 100, 16777215);
				break;
			case 4:
				GameData.startFade(16, 100, 16777215);
				break;
			case 7:
				GameData.setScreenMode(4, 10000);
				break;
			case 8:
				GameData.setScreenMode(0, 0);
				break;
			}
			// Finished effects are dropped first, so only live ones run their own frame codes
			// below.
			if(attackerEffects != null) {
				for(int i = 0; i < attackerEffects.length; i++) {
					if(attackerEffects[i] != null && attackerEffects[i].isFinished()) {
						attackerEffects[i] = null;
					}
				}
			}
			if(attackerEffects != null) {
				for(int i = 0; i < attackerEffects.length; i++) {
					Animation effect;
					if(attackerEffects[i] != null && (effect = attackerEffects[i]) != null) {
						// Effect animations carry the same action codes as unit frames, read from
						// their own current frame.
						switch(queryEffectAction(effect, (byte)0)) {
						case 1:
							if(targetUnits != null) {
								int modeIndex = attacker.getFrameTime();
								for(int j = 0; j < targetUnits.length; j++) {
									Hero unit;
									(unit = targetUnits[j]).takeAction(attacker, attackerAction, modeIndex);
								}
							}
							break;
						case 2:
							if(targetUnits != null) {
								int modeIndex = attacker.getFrameTime();
								for(int j = 0; j < targetUnits.length; j++) {
									Actor actor;
									(actor = targetUnits[j]).setMode((short)5);
									actor.setStance((short)modeIndex);
								}
							}
							break;
						case 3: {
							byte slot;
							if(attackerTargetIndex < 0) {
								slot = 12;
							} else {
								slot = (byte)(targetUnits[0].slotIndex + 6);
							}
							attacker.moveTo(slotPositions[slot][0], slotPositions[slot][1]);
							break;
						}
						case 4:
							attacker.returnHome();
							break;
						case 5:
							attacker.addEffect(new Animation(GameData.effectImages, (short)queryEffectAction(effect, (byte)2), 1, false));
							break;
						case 6:
							for(int j = 0; j < targetUnits.length; j++) {
								Hero unit;
								(unit = targetUnits[j]).addEffect(new Animation(GameData.effectImages, (short)queryEffectAction(effect, (byte)2), 1, false));
							}
							break;
						case 7:
							effect = Animation.create(GameData.effectImages, (short)queryEffectAction(effect, (byte)2), (short)120, (short)160, (short)1, 1, false);
							break;
						case 8:
							beginCharge();
							break;
						case 9:
							cancelCharge();
							break;
						case 10:
							selectItem = true;
							break;
						case 11: // Play sound effect
							SoundPlayer.playEffect(queryEffectAction(effect, (byte)2));
							break;
						default:
							break;
						}
						switch(queryEffectAction(effect, (byte)1)) {
						case 1:
							GameData.startFade(8, 100, 0);
							break;
						case 2:
							GameData.startFade(16, 100, 0);
							break;
						case 3:
							GameData.startFade(8, 100, 16777215);
							break;
						case 4:
							GameData.startFade(16, 100, 16777215);
							break;
						case 7:
							GameData.setScreenMode(4, 1000);
							break;
						case 8:
							GameData.setScreenMode(0, 0);
							break;
						}
					}
				}
			}
			// Becomes null once all effects finish; runAction needs that null to treat the
			// attacker as finished.
			attackerEffects = compactEffects(attackerEffects);
			// while the assist is still running, the other party members may join in
			if((!attacker.isAtRest() || !currentUnit.isAtRest() || attackerTick <= 2 || attackerEffects != null) && !defenderActing && attackerAction instanceof Skill) {
				// Property 0 above zero marks a skill others can join. Keys 32, 65536 and 256 call
				// slots 0, 1 and 2, and only the one party slot that is neither the current unit
				// nor the attacker is accepted; for example, current 0 and attacker 1 make key 256
				// call slot 2.
				if(((Skill)attackerAction).getProperty(0, 0) > 0) {
					switch(currentIndex) {
					case 0:
						switch(attackerIndex) {
						case 1:
							if(Input.isPressed(256)) {
								Input.clear();
								selectDefender((short)2);
							}
							break;
						case 2:
							if(Input.isPressed(65536)) {
								Input.clear();
								selectDefender((short)1);
							}
							break;
						}
						break;
					case 1:
						switch(attackerIndex) {
						case 0:
							if(Input.isPressed(256)) {
								Input.clear();
								selectDefender((short)2);
							}
							break;
						case 2:
							if(Input.isPressed(32)) {
								Input.clear();
								selectDefender((short)0);
							}
							break;
						}
						break;
					case 2:
						switch(attackerIndex) {
						case 0:
							if(Input.isPressed(65536)) {
								Input.clear();
								selectDefender((short)1);
							}
							break;
						case 1:
							if(Input.isPressed(32)) {
								Input.clear();
								selectDefender((short)0);
							}
							break;
						}
						break;
					}
				}
			}
		}
		// Same sequence as the attacker block, for the third party member, using the defender
		// fields; nobody can join the defender.
		defenderBlock:
		if(defenderActing) {
			if(++defenderTick == 1) {
				selectedUnits.removeAllElements();
				short extraData = -1;
				if(defenderAction instanceof Skill) {
					defender.applyStatBonus((Skill)defenderAction);
					extraData = ((Skill)defenderAction).getProperty(5, 0);
				}
				defender.setMode((short)2);
				if(extraData >= 0) {
					defender.setStance(extraData);
				}
			}
			switch(queryUnitAction(defender, (byte)0)) {
			case 1:
				if(targetUnits != null) {
					int modeIndex = defender.getFrameTime();
					for(int i = 0; i < targetUnits.length; i++) {
						Hero unit;
						(unit = targetUnits[i]).takeAction(defender, defenderAction, modeIndex);
					}
					break;
				}
				break defenderBlock;
			case 2:
				if(targetUnits != null) {
					int modeIndex = defender.getFrameTime();
					for(int i = 0; i < targetUnits.length; i++) {
						Actor actor;
						(actor = targetUnits[i]).setMode((short)5);
						actor.setStance((short)modeIndex);
					}
					break;
				}
				break defenderBlock;
			case 3: {
				byte slot;
				if(defenderTargetIndex < 0) {
					slot = 12;
				} else {
					slot = (byte)(targetUnits[0].slotIndex + 6);
				}
				defender.moveTo(slotPositions[slot][0], slotPositions[slot][1]);
				break;
			}
			case 4:
				defender.returnHome();
				break;
			case 5:
				if(defenderAction instanceof Skill) {
					if(defenderAction.getProperty(10, defenderEffectIndex) >= 0) {
						defender.addEffect(new Animation(GameData.effectImages, defenderAction.getProperty(10, defenderEffectIndex), 1, false));
						defenderEffectIndex++;
					}
					break;
				}
				defender.addEffect(new Animation(GameData.effectImages, (short)queryUnitAction(defender, (byte)2), 1, false));
				break;
			case 6:
				if(defenderAction instanceof Skill) {
					for(int i = 0; i < targetUnits.length; i++) {
						Hero unit = targetUnits[i];
						if(defenderAction.getProperty(10, defenderEffectIndex) >= 0) {
							unit.addEffect(new Animation(GameData.effectImages, defenderAction.getProperty(10, defenderEffectIndex), 1, false));
						}
					}
					defenderEffectIndex++;
					break;
				}
				for(int i = 0; i < targetUnits.length; i++) {
					Hero unit;
					(unit = targetUnits[i]).addEffect(new Animation(GameData.effectImages, (short)queryUnitAction(defender, (byte)2), 1, false));
				}
				break;
			case 7:
				defenderEffects = growEffects(defenderEffects);
				if(defenderAction instanceof Skill) {
					if(defenderAction.getProperty(10, defenderEffectIndex) >= 0) {
						defenderEffects[defenderEffects.length - 1] = Animation.create(GameData.effectImages, defenderAction.getProperty(10, defenderEffectIndex), (short)120, (short)160, (short)1, 1, false);
						defenderEffectIndex++;
					}
					break;
				}
				defenderEffects[defenderEffects.length - 1] = Animation.create(GameData.effectImages, (short)queryUnitAction(defender, (byte)2), (short)120, (short)160, (short)1, 1, false);
				break;
			case 8:
				beginCharge();
				break;
			case 9:
				cancelCharge();
				break;
			case 10:
				selectItem = true;
				break;
			case 11: // Play sound effect
				SoundPlayer.playEffect(queryUnitAction(defender, (byte)2));
				break;
			}
			switch(queryUnitAction(defender, (byte)1)) {
			case 1:
				GameData.startFade(8, 100, 0);
				break;
			case 2:
				GameData.startFade(16, 100, 0);
				break;
			case 3:
				GameData.startFade(8, 100, 16777215);
				break;
			case 4:
				GameData.startFade(16, 100, 16777215);
				break;
			case 7:
				GameData.setScreenMode(4, 10000);
				break;
			case 8:
				GameData.setScreenMode(0, 0);
				break;
			}
			if(defenderEffects != null) {
				for(int i = 0; i < defenderEffects.length; i++) {
					if(defenderEffects[i] != null && defenderEffects[i].isFinished()) {
						defenderEffects[i] = null;
					}
				}
			}
			if(defenderEffects != null) {
				for(int i = 0; i < defenderEffects.length; i++) {
					Animation effect;
					if(defenderEffects[i] != null && (effect = defenderEffects[i]) != null) {
						switch(queryEffectAction(effect, (byte)0)) {
						case 1:
							if(targetUnits != null) {
								int modeIndex = defender.getFrameTime();
								for(int j = 0; j < targetUnits.length; j++) {
									Hero unit;
									(unit = targetUnits[j]).takeAction(defender, defenderAction, modeIndex);
								}
							}
							break;
						case 2:
							if(targetUnits != null) {
								int modeIndex = defender.getFrameTime();
								for(int j = 0; j < targetUnits.length; j++) {
									Actor actor;
									(actor = targetUnits[j]).setMode((short)5);
									actor.setStance((short)modeIndex);
								}
							}
							break;
						case 3: {
							byte slot;
							if(defenderTargetIndex < 0) {
								slot = 12;
							} else {
								slot = (byte)(targetUnits[0].slotIndex + 6);
							}
							defender.moveTo(slotPositions[slot][0], slotPositions[slot][1]);
							break;
						}
						case 4:
							defender.returnHome();
							break;
						case 5:
							defender.addEffect(new Animation(GameData.effectImages, (short)queryEffectAction(effect, (byte)2), 1, false));
							break;
						case 6:
							for(int j = 0; j < targetUnits.length; j++) {
								Hero unit;
								(unit = targetUnits[j]).addEffect(new Animation(GameData.effectImages, (short)queryEffectAction(effect, (byte)2), 1, false));
							}
							break;
						case 7:
							effect = Animation.create(GameData.effectImages, (short)queryEffectAction(effect, (byte)2), (short)120, (short)160, (short)1, 1, false);
							break;
						case 8:
							beginCharge();
							break;
						case 9:
							cancelCharge();
							break;
						case 10:
							selectItem = true;
							break;
						case 11: // Play sound effect
							SoundPlayer.playEffect(queryEffectAction(effect, (byte)2));
							break;
						}
						switch(queryEffectAction(effect, (byte)1)) {
						case 1:
							GameData.startFade(8, 100, 0);
							break;
						case 2:
							GameData.startFade(16, 100, 0);
							break;
						case 3:
							GameData.startFade(8, 100, 16777215);
							break;
						case 4:
							GameData.startFade(16, 100, 16777215);
							break;
						case 7:
							GameData.setScreenMode(4, 1000);
							break;
						case 8:
							GameData.setScreenMode(0, 0);
							break;
						}
					}
				}
			}
			defenderEffects = compactEffects(defenderEffects);
		}
		switch(phase) {
		case 1: { // start of the next turn
			targetUnits = null;
			// Advances currentIndex past the unit that just acted, so units knocked out since then
			// are skipped.
			buildTurnOrder();
			// The player side is checked first, so when both sides are down at once the result is
			// a loss.
			boolean sideDown = true;
			for(int i = 0; i < playerUnits.length; i++) {
				if(playerUnits[i] != null && !playerUnits[i].hasFlags(256)) {
					sideDown = false;
					break;
				}
			}
			boolean battleOver = false;
			if(sideDown) {
				resultType = 2;
				battleOver = true;
			} else {
				sideDown = true;
				for(int i = 0; i < enemyUnits.length; i++) {
					if(enemyUnits[i] != null && !enemyUnits[i].hasFlags(256)) {
						sideDown = false;
						break;
					}
				}
				if(sideDown) {
					resultType = 1;
					battleOver = true;
				}
			}
			if(battleOver) {
				if(resultType == 1) {
					setPhase((byte) 11, true);
				} else {
					setPhase((byte) 18, true);
				}
			} else {
				// A unit with status type 3 and turns left loses its turn and phase 1 picks the
				// next unit. The counter drops before the check, so a value of 2 skips two turns.
				currentUnit = units[currentIndex];
				actionCount++;
				if(currentUnit.primaryValue > 0) {
					currentUnit.primaryValue--;
					if(currentUnit.primaryType == 3) {
						setPhase((byte) 1, true);
						break;
					}
				} else {
					// A counter already at 0 clears its type on the unit's next turn.
					currentUnit.primaryType = 0;
				}
				if(currentUnit.secondaryValue > 0) {
					currentUnit.secondaryValue--;
				} else {
					currentUnit.secondaryType = 0;
				}
				switch(currentIndex) { // Units on each side
				case 0:
				case 1:
				case 2:
					setPhase((byte) 2, true);
					break;
				case 3:
				case 4:
				case 5:
					setPhase((byte) 12, true);
					break;
				}
				// Accessories 96, 98 and 111 give per-turn restores of params[2]/100,
				// 3×params[4]/100 and a flat 10; for example params[2] 500 restores 5. A restore
				// that works out to 0 is skipped.
				Equipment[] accessories = currentUnit.getEquipments();
				for(int i = 0; i < accessories.length; i++) {
					Equipment accessory;
					int value;
					if((accessory = accessories[i]) != null && accessory.getIndex() == 96 && (value = currentUnit.params[2] / 100) != 0) {
						currentUnit.showFloatText(value, false);
						currentUnit.addHp(value);
					}
					if(accessory != null && accessory.getIndex() == 98 && (value = 3 * currentUnit.params[4] / 100) != 0) {
						currentUnit.showFloatText(value, false);
						currentUnit.addMp(value);
					}
					if(accessory != null && accessory.getIndex() == 111) {
						currentUnit.showFloatText(10, false);
						currentUnit.addMp(10);
					}
				}
				boolean poisonBoost = false;
				// Only party slots 0–2 with flag 8 count toward the boost.
				for(int i = 0; i < units.length; i++) {
					Hero unit;
					if((unit = units[i]) != null && unit.hasFlags(8)) {
						switch(i) {
						case 0:
						case 1:
						case 2:
							Equipment[] partyAccessories = unit.getEquipments();
							for(int j = 0; j < partyAccessories.length; j++) {
								Equipment partyAccessory;
								if((partyAccessory = partyAccessories[j]) != null && partyAccessory.getIndex() == 99) {
									poisonBoost = true;
								}
							}
							break;
						}
					}
				}
				// poison damage, raised by half when a party member wears accessory 99
				if(currentUnit.primaryType == 4 && currentUnit.params[3] > 1) {
					// Damage is 2% of params[2], times 1.5 with the boost, and is capped so
					// params[3] stays at least 1. For example, params[2] 1000 gives 20, boosted
					// 30; with params[3] 15 it is capped to 14, leaving 1. A computed 0 deals 1,
					// and poison never applies at params[3] 1.
					int value = 2 * currentUnit.params[2] / 100;
					if(poisonBoost) {
						value = value * 3 / 2;
					}
					if(currentUnit.params[3] <= value) {
						value = currentUnit.params[3] - 1;
					}
					currentUnit.showFloatText(value == 0 ? 1 : value, true);
					currentUnit.params[3] -= value == 0 ? 1 : value;
					if(currentUnit.params[3] == 0) {
						currentUnit.params[3] = 1;
					}
					currentUnit.checkDeath();
				}
			}
			return;
		}
		case 2: { // command menu
			// On entry the skill owner is set and selection 6 is shown, or selection 25 with a
			// cleared stack when variable 40 is 2.
			if(phaseTick == 1 && phaseEntered) {
				BattleUi.setSkillOwner(currentUnit);
				BattleUi.setSelection(6);
				if(GameData.getVar(40) == 2) {
					BattleUi.clearStack();
					BattleUi.setSelection(25);
				}
			}
			int choiceResult = BattleUi.pollInput();
			// Variable 40 at 1 forces result 12 every frame, so the plain attack is chosen without
			// input.
			if(GameData.getVar(40) == 1) {
				choiceResult = 12;
			}
			// Key 16 uses the unit's slot skill directly. It falls back to the weapon when the
			// slot skill's property 0 is not positive, the unit has no skills, or none of its
			// active skills shares the slot skill's index. When params[5] is below the cost in
			// property 3, a tip is shown and nothing is selected.
			if(Input.isPressed(16)) {
				Input.clear();
				boolean canSelect;
				if(currentUnit == null) {
					canSelect = false;
				} else if(slots[currentUnit.params[9]] == null) {
					canSelect = false;
				} else {
					Skill slotTarget = slots[currentUnit.params[9]];
					short slotType = slotTarget.getProperty(0, 0);
					Skill[] unitItems = currentUnit.getSkills();
					boolean hasMatch = false;
					if(unitItems != null && slotType > 0) {
						chosenAction = slots[currentUnit.params[9]];
						for(int i = 0; i < unitItems.length; i++) {
							if(unitItems[i] != null && unitItems[i].getActive() && unitItems[i].getSkillIndex() == ((Skill)chosenAction).getSkillIndex()) {
								hasMatch = true;
							}
						}
						if(!hasMatch) {
							chosenAction = currentUnit.getWeapon();
						}
					} else {
						chosenAction = currentUnit.getWeapon();
					}
					if(chosenAction.getProperty(3, 0) > currentUnit.params[5]) {
						BattleUi.exitRequested = true;
						BattleUi.resetTipState();
						canSelect = false;
					} else {
						targets = getTargets(currentUnit, chosenAction);
						targetIndex = 0;
						if(selectedUnits != null) {
							selectedUnits.removeAllElements();
						} else {
							selectedUnits = new Vector();
						}
						// Single-target levels start on the first candidate; whole-side levels
						// take every non-null candidate and set targetIndex to -1.
						switch(chosenAction.getCostLevel()) {
						case 1:
						case 3:
							if(targetIndex < 0) {
								targetIndex = targets.length - 1;
							}
							selectedUnits.addElement(targets[targetIndex]);
							break;
						case 2:
						case 4:
							for(int i = 0; i < targets.length; i++) {
								if(targets[i] != null) {
									selectedUnits.addElement(targets[i]);
								}
							}
							targetIndex = -1;
							break;
						}
						buildTargetArray();
						canSelect = true;
					}
				}
				if(canSelect) {
					BattleUi.clearStack();
					// Skips target cycling and goes straight to action playback in phase 4.
					setPhase((byte)4, true);
				}
			}
			// Menu results: 12 attacks through target choice in phase 9, 13 goes to phase 15, 14
			// and 15 open submenus 7 and 8 in phases 13 and 14, and 16 tries to escape.
			switch(choiceResult) {
			case 12: // Regular attack
				chosenAction = currentUnit.getWeapon();
				setPhase((byte)9, true);
				BattleUi.popState();
				break;
			case 13:
				setPhase((byte)15, true);
				BattleUi.popState();
				break;
			case 14:
				setPhase((byte)13, true);
				break;
			case 15:
				setPhase((byte)14, true);
				break;
			case 16:
				setPhase((byte)16, true);
				BattleUi.popState();
				break;
			}
			return;
		}
		case 3:
			return;
		case 4:
			runAction();
			return;
		case 5:
		case 6:
		case 7:
		case 8:
			return;
		case 9:
			cycleTarget();
			return;
		case 10: // waiting for the camera
			// Phase 10 is entered with pendingPhase set beforehand; that phase starts with its
			// setup once Camera.isMoving is false.
			if(!Camera.isMoving()) {
				setPhase(pendingPhase, true);
				pendingPhase = -1;
			}
			return;
		case 11:
			showResult();
			return;
		case 12:
			pickRandomTarget();
			return;
		case 13:
			// On entry selection 7 opens and the frame ends there. Later, result 1 goes to target
			// choice if an action has been chosen, or back to the command menu without redoing its
			// setup.
			if(phaseTick == 1 && phaseEntered) {
				BattleUi.setSelection(7);
				break;
			}
			switch(BattleUi.pollInput()) {
			case 1:
				BattleUi.popState();
				if(chosenAction != null) {
					BattleUi.clearStack();
					setPhase((byte)9, true);
					break;
				}
				setPhase((byte)2, false);
				break;
			}
			return;
		case 14:
			// Same flow as phase 13, using selection 8.
			if(phaseTick == 1 && phaseEntered) {
				BattleUi.setSelection(8);
				break;
			}
			switch(BattleUi.pollInput()) {
			case 1:
				BattleUi.popState();
				if(chosenAction != null) {
					BattleUi.clearStack();
					setPhase((byte)9, true);
					break;
				}
				setPhase((byte)2, false);
				break;
			}
			return;
		case 15:
			return;
		case 16:
			if(phaseTick == 1 && phaseEntered) {
				// The roll happens on entry, before the animation, and battle types 1 and 2 in
				// instance.attrs[16] override it. After the animation, success ends the battle as
				// result 3, and failure passes the turn through phase 1.
				victory = GameUtils.randomChance(4, 10);
				BattleUi.beginEscape();
				resultShown = true;
				switch(instance.attrs[16]) {
				case 1:
				case 2:
					victory = false;
					break;
				}
			}
			if(!resultShown) {
				if(victory) {
					resultType = 3;
					setPhase((byte)17, true);
					break;
				}
				setPhase((byte)1, true);
			}
			return;
		case 17: // Go to the next scene after battles
			if(phaseTick == 1 && phaseEntered) {
				SoundPlayer.stopMusic();
			}
			// The outcome is written on tick 10, after the music stopped on tick 1. A win or loss
			// also sets the scene's variable attrs[24] to attrs[25] or attrs[26].
			if(phaseTick == 10) {
				switch(resultType) {
				case 1: // Player won
					GameData.setVar(60, 1);
					GameData.setVar(instance.attrs[24], instance.attrs[25]);
					break;
				case 2: // Player lost
					GameData.setVar(60, 2);
					GameData.setVar(instance.attrs[24], instance.attrs[26]);
					break;
				case 3:
					GameData.setVar(60, 3);
					break;
				}
			}
			return;
		case 18: // Player army was destroyed
			if(phaseTick == 1 && phaseEntered) {
				textActive = true;
				listActive = false;
				BattleUi.beginOutcome();
				resultText = null;
				SoundPlayer.stopMusic();
				SoundPlayer.playMusic(9, false);
			}
			// Moves on to phase 17 once paint reports the outcome banner finished.
			if(!textActive) {
				setPhase((byte)17, true);
			}
			break;
		}
	}

	/**
	 * Ends the battle. Units stop being ticked (flags 8 and 16 cleared), any unit with params[3]
	 * at 0 or below is left with 1, and the scene actor is detached. paint must not run
	 * afterwards, because it reads instance.
	 */
	public static void finish() {
		for(int i = 0; i < units.length; i++) {
			Actor unit;
			if((unit = units[i]) != null) {
				unit.clearFlags(8);
				unit.clearFlags(16);
				if(unit.params[3] <= 0) {
					unit.params[3] = 1;
				}
			}
		}
		instance.clearFlags(8);
		instance = null;
	}

	/**
	 * Collects units that are present and carry neither flag 128 nor 256, rebuilds playerUnits and
	 * enemyUnits from them, and sorts them by params[1] from high to low. It then moves
	 * currentIndex to the unit after the current one in that order and writes turnOrder starting
	 * from it.
	 */
	private static void buildTurnOrder() {
		activeCount = 0;
		Vector players = new Vector();
		Vector enemies = new Vector();
		short[] status = new short[units.length];
		for(int i = 0; i < units.length; i++) {
			status[i] = -1;
			Hero unit;
			if((unit = units[i]) == null) continue;
			// Clears the per-turn critical and missed markers of each active unit.
			if(!unit.hasFlags(128) && !unit.hasFlags(256)) {
				unit.critical = false;
				unit.missed = false;
				// status is filled from the front, so only its first activeCount entries hold
				// slots.
				status[activeCount++] = (short) i;
				switch(i) {
				case 0:
				case 1:
				case 2:
					players.addElement(unit);
					continue;
				case 3:
				case 4:
				case 5:
					enemies.addElement(unit);
					continue;
				}
			}
		}
		playerUnits = new Hero[players.size()];
		int index = 0;
		Enumeration elements = players.elements();
		while(elements.hasMoreElements()) {
			playerUnits[index] = (Hero) elements.nextElement();
			index++;
		}
		enemyUnits = new Hero[enemies.size()];
		index = 0;
		Enumeration enemyElements = enemies.elements();
		while(enemyElements.hasMoreElements()) {
			enemyUnits[index] = (Hero) enemyElements.nextElement();
			index++;
		}
		// order by speed, fastest first
		for(int i = 0; i < activeCount; i++) {
			// Bubble sort with a strict comparison keeps slot order among equal params[1], so a
			// player-side unit goes before an enemy of the same speed.
			for(int j = 1; j < activeCount - i; j++) {
				if(units[status[j]].params[1] > units[status[j - 1]].params[1]) {
					short temp = status[j];
					status[j] = status[j - 1];
					status[j - 1] = temp;
				}
			}
		}
		// Finds the current unit's place and takes the next one, wrapping to the start; with order
		// [4,0,3], current 0 gives 3 and current 3 gives 4. When the current unit is no longer
		// listed, markerIndex stays -1 and becomes 0, so the fastest unit acts.
		int markerIndex = -1;
		if(currentIndex >= 0) {
			for(int i = 0; i < activeCount; i++) {
				if(currentIndex == status[i]) {
					markerIndex = i;
					break;
				}
			}
			if(markerIndex < activeCount - 1) {
				markerIndex++;
			} else {
				markerIndex = 0;
			}
			currentIndex = status[markerIndex];
		} else {
			currentIndex = status[markerIndex = 0];
		}
		// Rotates the order so turnOrder[0] is the acting unit; status [4,0,3] with marker 2 gives
		// [3,4,0].
		for(int i = markerIndex; i < activeCount; i++) {
			turnOrder[i - markerIndex] = status[i];
		}
		for(int i = 0; i < markerIndex; i++) {
			turnOrder[i + activeCount - markerIndex] = status[i];
		}
	}

	/**
	 * Puts a unit in slot posIndex and sets both its current and home position to that slot's
	 * centre. slotIndex stores the slot number, which later decides the unit's side and its approach
	 * position. A null unit leaves the slot empty.
	 */
	private static void placeUnit(Hero unit, int posIndex) {
		if(unit == null) {
			return;
		}
		units[posIndex] = unit;
		unit.homeX = unit.posX = slotPositions[posIndex][0];
		unit.homeY = unit.posY = slotPositions[posIndex][1];
		unit.slotIndex = (byte) posIndex;
	}

	/**
	 * Phase 11. On entry it starts the outcome banner and victory music. Once paint has opened the
	 * rewards panel, it works out drops, gold and experience on one frame only. It ends in phase
	 * 17 when the banner, rewards and level-up flags are all clear.
	 */
	private static void showResult() {
		if(phaseTick == 1 && phaseEntered) {
			// Each won battle adds 5 to GameData.progress.
			GameData.progress += 5;
			textActive = true;
			listActive = false;
			resultPending = false;
			levelUp = false;
			BattleUi.beginOutcome();
			// Sized from the first party member's params and indexed by params[9], so that value
			// must be 0–2.
			savedStats = new int[3][playerUnits[0].params.length];
			resultText = null;
			SoundPlayer.stopMusic();
			SoundPlayer.playMusic(8, false);
		}
		// resultText being null marks the rewards as not yet computed.
		if(resultPending && resultText == null) {
			switch(resultType) {
			case 1: // Player won
				Hero[] heroes = PlayerData.getActiveRoles();
				// Every active role with a branch (getBranch not negative) gains 1 branch
				// experience.
				for(int i = 0; i < heroes.length; i++) {
					if(heroes[i].getBranch() >= 0) {
						heroes[i].addBranchExp((short) 1, true);
					}
				}
				resultText = new String[3];
				int hp = 0;
				int expSum = 0;
				Goods[] goodsArray = new Goods[6];
				for(int i = 0; i < units.length; i++) {
					Actor actor;
					if((actor = units[i]) == null) {
						continue;
					}
					switch(i) {
					case 3:
					case 4:
					case 5:
						// Each enemy rolls two drop tables, params[18] and params[17]; a negative
						// table id skips that roll.
						if(actor.params[18] >= 0) {
							short[] dropIds = DropTable.getGoodsIds(actor.params[18]);
							// Table rows are id, weight pairs. Weights are added until the sum
							// exceeds a 0–99 roll, and that row's id drops. With pairs
							// (7,30),(9,50) and roll 45, 30 is not above 45 but 80 is, so id 9
							// drops. A negative id on the chosen row, or a roll beyond the weight
							// sum, drops nothing.
							int random = Math.abs(new Random().nextInt()) % 100;
							int sum = 0;
							if(dropIds != null && dropIds.length > 1) {
								for(int k = 1; k < dropIds.length; k += 2) {
									if((sum += dropIds[k]) > random) {
										if(dropIds[k - 1] >= 0) {
											Goods drop = Goods.create(dropIds[k - 1]);
											boolean listed = false;
											// goodsArray keeps one entry per distinct name for
											// display, up to six, while every drop still goes to
											// the inventory.
											for(int j = 0; j < goodsArray.length; j++) {
												if(goodsArray[j] != null && drop.getName().equals(goodsArray[j].getName())) {
													listed = true;
												}
											}
											if(!listed) {
												for(int j = 0; j < goodsArray.length; j++) {
													if(goodsArray[j] == null) {
														goodsArray[j] = drop;
														break;
													}
												}
											}
											PlayerData.addGoods(drop);
										}
										break;
									}
								}
							}
						}
						if(actor.params[17] >= 0) {
							short[] dropIds = DropTable.getGoodsIds(actor.params[17]);
							int random = Math.abs(new Random().nextInt()) % 100;
							int sum = 0;
							if(dropIds != null && dropIds.length > 1) {
								for(int k = 1; k < dropIds.length; k += 2) {
									if((sum += dropIds[k]) > random) {
										if(dropIds[k - 1] >= 0) {
											Goods drop = Goods.create(dropIds[k - 1]);
											boolean listed = false;
											for(int j = 0; j < goodsArray.length; j++) {
												if(goodsArray[j] != null && drop.getName().equals(goodsArray[j].getName())) {
													listed = true;
												}
											}
											if(!listed) {
												for(int j = 0; j < goodsArray.length; j++) {
													if(goodsArray[j] == null) {
														goodsArray[j] = drop;
														break;
													}
												}
											}
											PlayerData.addGoods(drop);
										}
										break;
									}
								}
							}
						}
						// Negative values count as 0. hp sums each enemy's params[10], and expSum
						// adds 100 per point of params[19], so params[19] of 3 and 5 give 800,
						// which is paid out as gold.
						if(actor.params[10] < 0) {
							actor.params[10] = 0;
						}
						if(actor.params[19] < 0) {
							actor.params[19] = 0;
						}
						hp += actor.params[10];
						expSum += actor.params[19] * 100;
						break;
					}
				}
				PlayerData.addGold(expSum);
				resultText[0] = "" + expSum;
				resultText[1] = "" + hp;
				resultText[2] = "";
				int count = 0;
				// Names are joined in pairs, with a space after the first of a pair and & after
				// the second, so three drops A, B, C read "A1 B2&C1 ". With no drops the line
				// shows a fixed placeholder.
				for(int i = 0; i < goodsArray.length; i++) {
					if(goodsArray[i] != null && count == 0) {
						count++;
						resultText[2] = (new StringBuffer()).append(resultText[2]).append(goodsArray[i].getName()).append(goodsArray[i].level).append(" ").toString();
					} else if(goodsArray[i] != null && count == 1) {
						resultText[2] = (new StringBuffer()).append(resultText[2]).append(goodsArray[i].getName()).append(goodsArray[i].level).append("&").toString();
						count = 0;
					}
				}
				if("".equals(resultText[2])) {
					resultText[2] = "\u65E0";
				}
				for(int i = 0; i < playerUnits.length; i++) {
					// Each party member's params[10] grows by hp × 20; for example hp 7 adds 140.
					playerUnits[i].params[10] += (hp << 1) * 10;
					for(int j = 0; j < playerUnits.length; j++) {
						// Stores params 2, 4, 6, 7, 8, 12 and 13 from before levelUpTo, indexed by
						// the member's params[9].
						savedStats[playerUnits[i].params[9]][8] = playerUnits[i].params[8];
						savedStats[playerUnits[i].params[9]][2] = playerUnits[i].params[2];
						savedStats[playerUnits[i].params[9]][4] = playerUnits[i].params[4];
						savedStats[playerUnits[i].params[9]][6] = playerUnits[i].params[6];
						savedStats[playerUnits[i].params[9]][7] = playerUnits[i].params[7];
						savedStats[playerUnits[i].params[9]][12] = playerUnits[i].params[12];
						savedStats[playerUnits[i].params[9]][13] = playerUnits[i].params[13];
					}
					// computeLevel gives the level reached with the new params[10]. A value above
					// params[8] flags the member by its playerUnits index and raises it to that
					// level.
					int findNextLevel = playerUnits[i].computeLevel();
					if(findNextLevel > playerUnits[i].params[8]) {
						levelUp = true;
						levelUpFlags[i] = 1;
					}
					if(findNextLevel > playerUnits[i].params[8]) {
						playerUnits[i].levelUpTo(findNextLevel);
					}
				}
				break;
			}
		}
		if(!textActive && !resultPending && !levelUp) {
			setPhase((byte) 17, true);
		}
	}

	public static void selectAction(Goods item) {
		// Set from menus outside this class; phases 13 and 14 move on to target choice once it is
		// non-null.
		chosenAction = item;
	}

	public static void selectAction(Skill skill) {
		chosenAction = skill;
	}

	/**
	 * Returns a copy with the non-null entries moved to the front plus room for more, and callers
	 * write the new effect into the last slot. [a, null, b] becomes [a, b, null, new], and
	 * compactEffects later removes the gap.
	 */
	private static Animation[] growEffects(Animation[] effects) {
		if(effects == null) {
			return new Animation[1];
		} else {
			Animation[] newArray = new Animation[effects.length + 1];
			int dstIndex = 0;
			for(int i = 0; i < effects.length; i++) {
				if(effects[i] != null) {
					newArray[dstIndex++] = effects[i];
				}
			}
			return newArray;
		}
	}

	/**
	 * Returns only the non-null entries in order, or null when none remain, so a null result means
	 * every effect has finished. A null input also returns null.
	 */
	private static Animation[] compactEffects(Animation[] effects) {
		if(effects == null) {
			effects = new Animation[1];
		}
		int nonNull = 0;
		for(int i = 0; i < effects.length; i++) {
			if(effects[i] != null) {
				nonNull++;
			}
		}
		if(nonNull == 0) {
			return null;
		}

		Animation[] newArray = new Animation[nonNull];
		int dstIndex = 0;
		for(int i = 0; i < effects.length; i++) {
			if(effects[i] != null) {
				newArray[dstIndex++] = effects[i];
			}
		}
		return newArray;
	}

	/**
	 * Phase 4 plays the current unit's action frame by frame, applying codes from its animation
	 * and its full-screen effects, and lets party members join skills. It returns to phase 1 once
	 * the unit, every target and all joiners are at rest and no effects remain.
	 */
	private static void runAction() {
		if(phaseTick == 1 && phaseEntered) {
			// On entry it freezes selectedUnits into targetUnits, resets the action state of the
			// actor and targets, then empties selectedUnits so joiners start from an empty set.
			buildTargetArray();
			currentUnit.resetActions();
			int i = 0;
			while(i < targetUnits.length) {
				targetUnits[i].resetActions();
				i++;
			}
			selectedUnits.removeAllElements();
			// useItem spends the action's cost; a skill below Skill.maxExp gains 1 experience per
			// use.
			currentUnit.useItem(chosenAction);
			Skill skill;
			if(chosenAction instanceof Skill && (skill = (Skill)chosenAction).getExp() < Skill.maxExp) {
				skill.addExp((short)1);
			}
		}
		// With variable 40 at 1, reaching action code 4 sets the variable back to 0 and sets
		// flashing. That pauses playback until key 0x10000 is pressed, which also hides the canvas
		// hint.
		if(GameData.getVar(40) == 1) {
			int action = queryUnitAction(currentUnit, (byte)0);
			switch(action) {
			case 4:
				GameData.setVar(40, 0);
				currentUnit.flashing = true;
				break;
			default:
				break;
			}
		}
		if(currentUnit.flashing) {
			if(Input.isPressed(0x10000)) {
				GameData.canvas.hintVisible = false;
				currentUnit.flashing = false;
			}
			if(currentUnit.flashing) {
				return;
			}
		}
		if((currentUnit) != null) {
			switch(queryUnitAction(currentUnit, (byte)0)) {
			case 1:
				applyToUnits(targetUnits, true);
				break;
			case 2:
				applyToUnits(targetUnits, false);
				break;
			case 3: {
				byte slot;
				// A single target in slot 3 sends the unit to approach slot 9; a whole-side action
				// uses slot 12.
				if(targetIndex < 0) {
					slot = 12;
				} else {
					slot = (byte)(targetUnits[0].slotIndex + 6);
				}
				currentUnit.moveTo(slotPositions[slot][0], slotPositions[slot][1]);
				break;
			}
			case 4:
				currentUnit.returnHome();
				break;
			case 5:
				if(chosenAction instanceof Skill) {
					if(chosenAction.getProperty(10, currentEffectIndex) >= 0) {
						currentUnit.addEffect(new Animation(GameData.effectImages, chosenAction.getProperty(10, currentEffectIndex), 1, false));
						currentEffectIndex++;
					}
				} else {
					currentUnit.addEffect(new Animation(GameData.effectImages, (short)queryUnitAction(currentUnit, (byte)2), 1, false));
				}
				break;
			case 6:
				if(chosenAction instanceof Skill) {
					for(int i = 0; i < targetUnits.length; i++) {
						Hero unit = targetUnits[i];
						if(chosenAction.getProperty(10, currentEffectIndex) >= 0) {
							unit.addEffect(new Animation(GameData.effectImages, chosenAction.getProperty(10, currentEffectIndex), 1, false));
						}
					}
					currentEffectIndex++;
				} else {
					for(int i = 0; i < targetUnits.length; i++) {
						Hero unit;
						(unit = targetUnits[i]).addEffect(new Animation(GameData.effectImages, (short)queryUnitAction(currentUnit, (byte)2), 1, false));
					}
				}
				break;
			case 7:
				currentEffects = growEffects(currentEffects);
				if(chosenAction instanceof Skill) {
					if(chosenAction.getProperty(10, currentEffectIndex) >= 0) {
						currentEffects[currentEffects.length - 1] = Animation.create(GameData.effectImages, chosenAction.getProperty(10, currentEffectIndex), (short)120, (short)160, (short)1, 1, false);
						currentEffectIndex++;
					}
				} else {
					currentEffects[currentEffects.length - 1] = Animation.create(GameData.effectImages, (short)queryUnitAction(currentUnit, (byte)2), (short)120, (short)160, (short)1, 1, false);
				}
				break;
			case 8:
				beginCharge();
				break;
			case 9:
				cancelCharge();
				break;
			case 10:
				selectItem = true;
				break;
			case 11: // Play sound effect
				SoundPlayer.playEffect(queryUnitAction(currentUnit, (byte)2));
				break;
			}
			switch(queryUnitAction(currentUnit, (byte)1)) {
			case 1:
				GameData.startFade(8, 100, 0);
				break;
			case 2:
				GameData.startFade(16, 100, 0);
				break;
			case 3:
				GameData.startFade(8, 100, 16777215);
				break;
			case 4:
				GameData.startFade(16, 100, 16777215);
				break;
			case 7:
				GameData.setScreenMode(4, 10000);
				break;
			case 8:
				GameData.setScreenMode(0, 0);
				break;
			}
		}
		if(currentEffects != null) {
			for(int i = 0; i < currentEffects.length; i++) {
				if(currentEffects[i] != null && currentEffects[i].isFinished()) {
					currentEffects[i] = null;
				}
			}
		}
		// Each live screen effect runs its own frame codes through applyEffect, which acts for the
		// current unit.
		if(currentEffects != null) {
			for(int i = 0; i < currentEffects.length; i++) {
				if(currentEffects[i] != null) {
					applyEffect(currentEffects[i]);
				}
			}
		}
		currentEffects = compactEffects(currentEffects);
		// while the action is running, other party members may join in
		if(phaseTick > 5 && (!currentUnit.isAtRest() || currentEffects != null) && !attackerActing && !defenderActing && chosenAction instanceof Skill && ((Skill)chosenAction).getProperty(0, 0) > 0) {
			switch(currentIndex) { // Units on each side
			case 0:
				if(Input.isPressed(65536)) {
					Input.clear();
					selectAttacker((short)1);
				}
				if(Input.isPressed(256)) {
					Input.clear();
					selectAttacker((short)2);
				}
				break;
			case 1:
				if(Input.isPressed(32)) {
					Input.clear();
					selectAttacker((short)0);
				}
				if(Input.isPressed(256)) {
					Input.clear();
					selectAttacker((short)2);
				}
				break;
			case 2:
				if(Input.isPressed(32)) {
					Input.clear();
					selectAttacker((short)0);
				}
				if(Input.isPressed(65536)) {
					Input.clear();
					selectAttacker((short)1);
				}
				break;
			}
		}
		// A joiner is finished when it, the attacker and the current unit are at rest, more than 2
		// of its frames have passed and its effects are gone; its effect index and frame then
		// reset.
		if(defenderActing) {
			boolean stanceComplete = true;
			if(!(attacker.isAtRest() && currentUnit.isAtRest() && defender.isAtRest() && defenderTick > 2 && defenderEffects == null)) {
				stanceComplete = false;
			}
			if(stanceComplete) {
				defenderActing = false;
				defenderEffectIndex = 0;
				defender.setFrame((short)0);
			}
		}
		if(attackerActing) {
			boolean stanceComplete = true;
			if(!(attacker.isAtRest() && currentUnit.isAtRest() && attackerTick > 2 && attackerEffects == null)) {
				stanceComplete = false;
			}
			if(stanceComplete) {
				attackerActing = false;
				attackerEffectIndex = 0;
				attacker.setFrame((short)0);
			}
		}
		// The action ends only when the current unit and each target are at rest, no effects
		// remain and neither joiner is active. Targets are then checked for death and phase 1
		// starts the next turn.
		boolean done = true;
		if(!(currentUnit.isAtRest() && currentEffects == null && !attackerActing && !defenderActing)) {
			done = false;
		} else {
			for(int i = 0; i < targetUnits.length; i++) {
				if(!targetUnits[i].isAtRest()) {
					done = false;
					break;
				}
			}
		}
		if(!done) {
			return;
		}
		for(int i = 0; i < targetUnits.length; i++) {
			targetUnits[i].checkDeath();
		}
		currentEffectIndex = 0;
		setPhase((byte) 1, true);
	}

	/**
	 * Runs one effect animation's current frame codes with the same meanings as unit frame codes,
	 * acting for currentUnit on targetUnits; null is ignored.
	 */
	public static void applyEffect(Animation a) {
		if(a == null) {
			return;
		}
		switch(queryEffectAction(a, (byte)0)) {
		case 1:
			applyToUnits(targetUnits, true);
			break;
		case 2:
			applyToUnits(targetUnits, false);
			break;
		case 3: {
			byte slot;
			if(targetIndex < 0) {
				slot = 12;
			} else {
				slot = (byte)(targetUnits[0].slotIndex + 6);
			}
			currentUnit.moveTo(slotPositions[slot][0], slotPositions[slot][1]);
			break;
		}
		case 4:
			currentUnit.returnHome();
			break;
		case 5:
			currentUnit.addEffect(new Animation(GameData.effectImages, (short)queryEffectAction(a, (byte)2), 1, false));
			break;
		case 6:
			for(int i = 0; i < targetUnits.length; i++) {
				Hero unit;
				(unit = targetUnits[i]).addEffect(new Animation(GameData.effectImages, (short)queryEffectAction(a, (byte)2), 1, false));
			}
			break;
		case 7:
			a = Animation.create(GameData.effectImages, (short)queryEffectAction(a, (byte)2), (short)120, (short)160, (short)1, 1, false);
			break;
		case 8:
			beginCharge();
			break;
		case 9:
			cancelCharge();
			break;
		case 10:
			selectItem = true;
			break;
		case 11: // Play sound effect
			SoundPlayer.playEffect(queryEffectAction(a, (byte)2));
			break;
		}
		switch(queryEffectAction(a, (byte)1)) {
		case 1:
			GameData.startFade(8, 100, 0);
			return;
		case 2:
			GameData.startFade(16, 100, 0);
			return;
		case 3:
			GameData.startFade(8, 100, 16777215);
			return;
		case 4:
			GameData.startFade(16, 100, 16777215);
			break;
		case 7:
			GameData.setScreenMode(4, 1000);
			return;
		case 8:
			GameData.setScreenMode(0, 0);
			return;
		}
	}

	/**
	 * With doEffect true, takeAction runs on each unit with the current action and the actor's
	 * frame time. With false, each unit only enters mode 5 with that frame time as stance. A null
	 * array does nothing.
	 */
	private static void applyToUnits(Hero[] units, boolean doEffect) {
		if(units == null) {
			return;
		}
		int modeIndex = currentUnit.getFrameTime();
		for(int i = 0; i < units.length; i++) {
			Hero actor = units[i];
			if(doEffect) {
				actor.takeAction(currentUnit, chosenAction, modeIndex);
			} else {
				actor.setMode((short)5);
				actor.setStance((short)modeIndex);
			}
		}
	}

	/**
	 * Picks candidates for an action. If the action's row 4 contains code 1, it returns every unit
	 * on either side that isActiveWaiting. Otherwise cost levels 1 and 2 target the other side and
	 * 3 and 4 the user's own side, with sides taken from the user's slot, and any other level
	 * returns null.
	 */
	public static Hero[] getTargets(Hero hero, Element skill) {
		Hero[] mine = null;
		Hero[] theirs = null;
		switch(hero.slotIndex) {
		case 0:
		case 1:
		case 2:
			mine = playerUnits;
			theirs = enemyUnits;
			break;
		case 3:
		case 4:
		case 5:
			mine = enemyUnits;
			theirs = playerUnits;
			break;
		}
		boolean targetMode = false;
		if(skill instanceof Goods) {
			// Row 4 is read as codes: 1 switches the mode, while codes 2 and 3 are followed by
			// operands skipped here, two entries normally or three when the next value is 32767.
			short[] eff = ((Goods)skill).getExtraRow(4);
			for(int i = 0; i < eff.length; i++) {
				if(eff[i] == 1) {
					targetMode = true;
				} else if(eff[i] == 2) {
					if(eff[i + 1] != 32767) {
						i += 2;
					} else {
						i += 3;
					}
				} else if(eff[i] == 3) {
					if(eff[i + 1] != 32767) {
						i += 2;
					} else {
						i += 3;
					}
				}
			}
		} else if(skill instanceof Skill) {
			short[] eff = ((Skill)skill).getValues(4);
			for(int i = 0; i < eff.length; i++) {
				if(eff[i] == 1) {
					targetMode = true;
				} else if(eff[i] == 2) {
					if(eff[i + 1] != 32767) {
						i += 2;
					} else {
						i += 3;
					}
				} else if(eff[i] == 3) {
					if(eff[i + 1] != 32767) {
						i += 2;
					} else {
						i += 3;
					}
				}
			}
		}
		if(targetMode) {
			Vector exc = new Vector();
			for(int i = 0; i < units.length; i++) {
				if(units[i] != null && units[i].isActiveWaiting()) {
					exc.addElement(units[i]);
				}
			}
			Hero[] excUnits = new Hero[exc.size()];
			int dstIndex = 0;
			for(Enumeration elements = exc.elements(); elements.hasMoreElements();) {
				excUnits[dstIndex] = (Hero) elements.nextElement();
				dstIndex++;
			}

			return excUnits;
		} else {
			Hero[] targets = null;
			switch(skill.getCostLevel()) {
			case 1:
			case 2:
				targets = theirs;
				break;
			case 3:
			case 4:
				targets = mine;
				break;
			}

			return targets;
		}
	}

	/**
	 * Copies selectedUnits into a fresh targetUnits array in insertion order; selectedUnits must
	 * not be null.
	 */
	private static void buildTargetArray() {
		targetUnits = new Hero[selectedUnits.size()];
		int index = 0;
		Enumeration elements = selectedUnits.elements();
		while(elements.hasMoreElements()) {
			targetUnits[index] = (Hero) elements.nextElement();
			index++;
		}
	}

	/**
	 * Phase 9 target choice. On entry it selects the first candidate for a single-target action or
	 * every candidate for a whole-side one. Key mask 16512 or variable 40 at 1 then starts
	 * playback in phase 4, and key mask 40960 cancels.
	 */
	private static void cycleTarget() {
		if(phaseTick == 1 && phaseEntered) {
			targets = getTargets(currentUnit, chosenAction);
			targetIndex = 0;
			if(selectedUnits != null) {
				selectedUnits.removeAllElements();
			} else {
				selectedUnits = new Vector();
			}
			switch(chosenAction.getCostLevel()) {
			case 1:
			case 3:
				selectedUnits.addElement(targets[0]);
				break;
			case 2:
			case 4:
				for(int i = 0; i < targets.length; i++) {
					selectedUnits.addElement(targets[i]);
				}
				targetIndex = -1;
				break;
			}
			buildTargetArray();
		}
		switch(chosenAction.getCostLevel()) {
		case 1:
		case 3:
			// Keys 2, 4 and 65536 step forward and keys 1 and 8 step back, wrapping both ways;
			// with three targets, index 2 steps to 0 and index 0 steps back to 2.
			if(Input.isPressed(2) || Input.isPressed(4) || Input.isPressed(65536)) {
				Input.clear();
				selectedUnits.removeAllElements();
				if(++targetIndex >= targets.length) {
					targetIndex = 0;
				}
				selectedUnits.addElement(targets[targetIndex]);
				buildTargetArray();
			} else if(Input.isPressed(1) || Input.isPressed(8)) {
				Input.clear();
				selectedUnits.removeAllElements();
				if(--targetIndex < 0) {
					targetIndex = targets.length - 1;
				}
				selectedUnits.addElement(targets[targetIndex]);
				buildTargetArray();
			} else if(Input.isPressed(16512)) {
				Input.clear();
				setPhase((byte)4, true);
			}
			if(GameData.getVar(40) == 1) {
				setPhase((byte)4, true);
			}
			break;
		case 2:
		case 4:
			if(Input.isPressed(16512)) {
				Input.clear();
				setPhase((byte)4, true);
			}
			if(GameData.getVar(40) == 1) {
				Input.clear();
				setPhase((byte)4, true);
			}
			break;
		}
		if(Input.isPressed(40960)) {
			Input.clear();
			targetUnits = null;
			// A return to phase 13 or 14 pushes selection 6 and then that submenu before
			// re-entering the phase.
			switch(prevPhase) {
			case 2:
				setPhase((byte) 2, true);
				break;
			case 13:
				BattleUi.setSelection(6);
				BattleUi.setSelection(7);
				BattleUi.resetCursor();
				setPhase((byte) 13, true);
				return;
			case 14:
				BattleUi.setSelection(6);
				BattleUi.setSelection(8);
				BattleUi.resetSelection();
				setPhase((byte) 14, true);
				return;
			}
		}
	}

	/**
	 * Phase 12 enemy turn: on the tenth frame the unit picks a random skill and either a random
	 * single target or the whole candidate set, then phase 4 plays it.
	 */
	private static void pickRandomTarget() {
		if(phaseTick == 10) {
			chosenAction = currentUnit.pickRandomSkill();
			if(selectedUnits == null) {
				selectedUnits = new Vector();
			} else {
				selectedUnits.removeAllElements();
			}
			targets = getTargets(currentUnit, chosenAction);
			switch(chosenAction.getCostLevel()) {
			case 1:
			case 3:
				targetIndex = GameUtils.randomInt(targets.length);
				selectedUnits.addElement(targets[targetIndex]);
				break;
			case 2:
			case 4:
				for(int i = 0; i < targets.length; i++) {
					selectedUnits.addElement(targets[i]);
				}
				targetIndex = -1;
				break;
			}
			setPhase((byte)4, true);
		}
	}

	/**
	 * Reads one code from the unit's sprite data at sequence attrs[7] and frame frameState[0]:
	 * type 0 the action code, 1 the screen-effect code, 2 or 3 the frame parameter. It returns -1
	 * with no model or when frameState[1] is non-zero, so codes take effect only while that value
	 * is 0.
	 */
	private static byte queryUnitAction(Hero unit, byte queryType) {
		Sprite model;
		if((model = unit.getModel()) == null) {
			return -1;
		}
		byte result = -1;
		switch(queryType) {
		case 0:
			result = (byte) model.getAction(unit.attrs[7], unit.frameState[0]);
			break;
		case 1:
			result = (byte) model.getScreenEffect(unit.attrs[7], unit.frameState[0]);
			break;
		case 2:
		case 3:
			result = (byte) model.getParam(unit.attrs[7], unit.frameState[0]);
			break;
		}
		if(unit.frameState[1] != 0) {
			return -1;
		}
		return result;
	}

	/**
	 * Same lookup for an effect animation, taken from GameData.effectImages by tableIndex. Codes
	 * of 0 or below also give -1, and since the byte cast keeps only the low 8 bits, values above
	 * 127 come back negative and count as none.
	 */
	private static byte queryEffectAction(Animation effect, byte queryType) {
		if(effect.tableIndex < 0) {
			return -1;
		}
		Sprite model;
		if((model = GameData.effectImages[effect.tableIndex]) == null) {
			return -1;
		}
		byte result = -1;
		switch(queryType) {
		case 0:
			result = (byte) model.getAction(effect.sequence, effect.frameState[0]);
			break;
		case 1:
			result = (byte) model.getScreenEffect(effect.sequence, effect.frameState[0]);
			break;
		case 2:
			result = (byte) model.getParam(effect.sequence, effect.frameState[0]);
			break;
		}
		if(effect.frameState[1] != 0 || result <= 0) {
			return -1;
		}
		return result;
	}

	/**
	 * Draws the unit in slot index at the given point; that slot must be occupied.
	 */
	public static void paintUnit(Graphics g, int index, int x, int y) {
		units[index].draw(g, x, y);
	}

	/**
	 * Draws the overlay of the unit in slot index; that slot must be occupied.
	 */
	public static void drawUnitOverlay(Graphics g, int index, int x, int y) {
		units[index].drawOverlay(g, x, y);
	}

	/**
	 * Opens a charge window unless the unit's actionCount has reached actionLimit, in which case
	 * it goes back to idle. It clears the last result so update waits for a new key press.
	 */
	private static void beginCharge() {
		if(currentUnit.actionCount >= currentUnit.actionLimit) {
			currentUnit.resetToIdle();
			return;
		}
		charging = true;
		selectItem = false;
		chargeResult = 0;
		holdTicks = 0;
	}

	/**
	 * Closes the charge window. Unless the last result was success (1), the unit returns to idle,
	 * so an unanswered window counts as a failure.
	 */
	private static void cancelCharge() {
		charging = false;
		switch(chargeResult) {
		case 0:
		case 2:
			currentUnit.resetToIdle();
			break;
		}
	}

	/**
	 * These Actor methods have no battle role here: no arrays to set up, tile 0, runState false
	 * and zone 0.
	 */
	public final void initArrays() {
	}

	public final short getTile(short x, short y) {
		return 0;
	}

	public final boolean runState(short id) {
		return false;
	}

	public final byte getZone(short id) {
		return 0;
	}

	/**
	 * Brings party slot index into the current skill if the slot is occupied, its params[3] is
	 * above 0 and actionsLeft remains. It uses its weapon unless a learned skill matches its
	 * branch through property 9 or has full experience, and the last such skill in its list wins.
	 * It joins only if params[5] covers the cost, and its targets replace targetUnits.
	 */
	private static void selectAttacker(short index) {
		if(actionsLeft <= 0) {
			return;
		}
		attackerIndex = index;
		if((attacker = units[attackerIndex]) != null && attacker.params[3] > 0) {
			attackerAction = attacker.getWeapon();
			Skill[] items;
			if((items = attacker.getSkills()) != null) {
				for(int i = 0; i < items.length; i++) {
					if(items[i] != null && items[i].getLearned() && (items[i].getProperty(9, 0) == attacker.getBranch() || items[i].getExp() * 100 / Skill.maxExp == 100)) {
						attackerAction = items[i];
					}
				}
			}
			if(attackerAction == null) {
				return;
			}
			if(attackerAction.getProperty(3, 0) > attacker.params[5]) {
				return;
			}
			attackerTargetIndex = 0;
			targets = getTargets(attacker, attackerAction);
			switch(attackerAction.getCostLevel()) {
			case 1:
			case 3:
				if(attackerTargetIndex < 0) {
					attackerTargetIndex = targets.length - 1;
				}
				selectedUnits.addElement(targets[attackerTargetIndex]);
				break;
			case 2:
			case 4:
				attackerTargetIndex = -1;
				for(int i = 0; i < targets.length; i++) {
					if(targets[i] != null) {
						selectedUnits.addElement(targets[i]);
					}
				}
				break;
			}
			buildTargetArray();
			actionsLeft--;
			attackerActing = true;
			attackerTick = (short)0;
		}
	}

	/**
	 * Same selection for the third party member, called from the attacker's block; it fills the
	 * defender fields and shares actionsLeft with selectAttacker.
	 */
	private static void selectDefender(short index) {
		if(actionsLeft <= 0) {
			return;
		}
		defenderIndex = index;
		if((defender = units[defenderIndex]) != null && defender.params[3] > 0) {
			defenderAction = defender.getWeapon();
			Skill[] items;
			if((items = defender.getSkills()) != null) {
				for(int i = 0; i < items.length; i++) {
					if(items[i] != null && items[i].getLearned() && (items[i].getProperty(9, 0) == defender.getBranch() || items[i].getExp() * 100 / Skill.maxExp == 100)) {
						defenderAction = items[i];
					}
				}
			}
			if(defenderAction == null) {
				return;
			}
			if(defenderAction.getProperty(3, 0) > defender.params[5]) {
				return;
			}
			defenderTargetIndex = 0;
			targets = getTargets(defender, defenderAction);
			switch(defenderAction.getCostLevel()) {
			case 1:
			case 3:
				if(defenderTargetIndex < 0) {
					defenderTargetIndex = targets.length - 1;
				}
				selectedUnits.addElement(targets[defenderTargetIndex]);
				break;
			case 2:
			case 4:
				defenderTargetIndex = -1;
				for(int i = 0; i < targets.length; i++) {
					if(targets[i] != null) {
						selectedUnits.addElement(targets[i]);
					}
				}
				break;
			}
			buildTargetArray();
			actionsLeft--;
			defenderActing = true;
			defenderTick = (short)0;
		}
	}
}
