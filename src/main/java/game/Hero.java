/*
 * Holds one battle unit's stats, skills, equipment, movement and on-screen feedback. initArrays
 * must run first: it copies attrs into params, where 2/3 are max/current HP, 4/5 max/current MP, 6
 * attack, 7 defense, 8 level, 9 class, 10 exp, 12 and 13 luck and agility. When this hero is the
 * target, takeAction rolls miss and critical, attackTarget turns the hit into damage and status,
 * and recalcStats rebuilds stats from the level table, equipment, bonuses and growth rows. Each
 * tick runState advances movement and state, then draw and drawOverlay render. Static fields like
 * bonusAvailable, flashFrame and growthTable are shared by every hero.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {

	/**
	 * Signed HP change from the last hit, set only in attackTarget; a hit that lands stores a
	 * negative value.
	 */
	private int lastDamage;
	/**
	 * Shared by all heroes. The first heal from skill index 26 clears it, so that heal happens
	 * once until something sets it back to true.
	 */
	public static boolean bonusAvailable = true;
	/**
	 * Animations on this hero. addEffect grows the array by one; draw drops finished entries and
	 * sets it to null when none remain, which isAtRest needs.
	 */
	private Animation effects[];
	/**
	 * Set by showFloatText and cleared once drawFloatText reports that the number has played all
	 * frames.
	 */
	private boolean hasFloatText;
	private String floatText;
	private boolean floatNegative;
	/**
	 * Index into the DAMAGE_DIGITS layout group, advanced once per drawFloatText call and reset to
	 * 0 after the last frame.
	 */
	private int floatFrame;
	/**
	 * Current drawn position; runState moves it one step per tick toward moveX/moveY.
	 */
	public short posX, posY;
	/**
	 * Rest position that returnHome targets and isAtRest compares against.
	 */
	public short homeX, homeY;
	/**
	 * Slot array that may hold nulls and may be longer than four. Positions matter: attackTarget
	 * checks slot 17 and recalcStats checks slot 29.
	 */
	private Skill skills[];
	/**
	 * Built only in initArrays with four entries, so it can be shorter than skills once skills
	 * grows.
	 */
	private int skillWeights[];
	private Skill weapon;

	/**
	 * Rolled per offensive skill in takeAction. It scales damage in attackTarget and moves the
	 * float text and critical mark in drawFloatText.
	 */
	public boolean critical;
	/**
	 * Set on a dodged hit. While true, draw shifts the hero 20 pixels right and draws the miss
	 * mark.
	 */
	public boolean missed;

	// 0  臉  1 身形 2~3 MHP  4~5 MaxMP  6 攻 7 防 8等級  9 職業  10 EXP  11下次升級經驗 12幸運 13敏捷

	public boolean flashing = false;
	/**
	 * Static, so every flashing hero shares one cycle through the HINT_FLASH group.
	 */
	private static int flashFrame;
	
	/**
	 * draw and isActiveWaiting only use it together with attrs[3] == 6, and runState state 6 only
	 * acts when it is false.
	 */
	public boolean active; //是否已上場

	/**
	 * Six slots, indexed by equip's argument or by the item's property 7; loadState rebuilds it
	 * with whatever length was saved.
	 */
	private Equipment accessories[] = new Equipment[6];
	/**
	 * Set by levelUpTo past level 60; draw keeps showing the tip until drawTip returns true.
	 */
	private boolean maxLevelShown = false;

	/**
	 * Flat bonuses that recalcStats adds after equipment; saveState and loadState persist them.
	 */
	public int mpBonus;
	public int hpBonus;
	public int attackBonus;
	public int defenseBonus;
	public int luckBonus;
	public int agilityBonus;


	/**
	 * Replaces params and the skill slots with values from attrs. HP max and current both start
	 * from attrs[19], multiplied by attrs[37] when that entry exists and is positive; for example
	 * 120 with a multiplier of 3 gives 360/360.
	 */
	public final void initArrays(){
		
		
		// Twenty entries, enough for every params index used in this class (highest is 19).
		params = new int [0x14];
		//
		params[9]= attrs[18];
		params[0]= attrs[16] ;
		params[1]= attrs[17] ;
		params[2]= attrs[19];
		params[3]= attrs[19];
		if(attrs.length > 37){
			if(attrs[37] > 0){
				params[3]= attrs[19] * attrs[37];
				params[2]= attrs[19] * attrs[37];
			}
		}
		params[5]= attrs[20];
		params[4]= attrs[20];
		params[6]= attrs[21];
		params[7]= attrs[22];
		params[10]= attrs[33];
		params[19]= attrs[34];
		params[17]= attrs[35];
		params[18]= attrs[36];
		//
		skills = new Skill[4];
		skillWeights = new int[4];
		int slot = 0, i;
		// Four slots are read from attribute pairs 23/24 to 29/30. slot advances even for a negative
		// (empty) id, so each skill stays aligned with its weight.
		for (i = 23; i < 31; i+=2) {
			if(attrs[i] >= 0){
				skills[slot] = new Skill(attrs[i]);
				skillWeights[slot] = attrs[i+1];
			}
			slot++;
		}
		//
		if(attrs[31] >= 0){
			weapon = new Skill(attrs[31]);
		}
		//
		actionLimit = 5;
		
	}

	

	/**
	 * Static counter, raised in state 6 only for a hero whose class value is negative.
	 */
	private static int skipCounter = 0;
	/**
	 * While moving, each tick applies one step and skips sequence handling. Moving away from home
	 * stops at <=, returning home stops at >=. At the stop the saved sequence and frame state are
	 * restored, then the exact target is set.
	 */
	public final boolean runState(short state){
		// Returning true while moving makes the caller treat the tick as handled and skips the
		// state switch below. Both zone branches run the same steps. Example: home 100, target 40
		// gives step 30, so posX goes 70 then 40, which meets the <= test and stops.
		if(moving){
			if(isIdle()){
				if(zone == 1){
					if(moveX != homeX){
						posX -= stepX;
						posY -= stepY;
						if(posX <= moveX){
							attrs[7] = savedSequence;
							frameState[0] = savedFrameIndex;
							frameState[1] = savedTick;
							moving = false;
							updateAnim();
							posX = moveX;
							posY = moveY;
						}

					}else{
						posX -= stepX;
						posY -= stepY;
						if(posX >= moveX){
							attrs[7] = savedSequence;
							frameState[0] = savedFrameIndex;
							frameState[1] = savedTick;
							moving = false;
							updateAnim();
							posX = moveX;
							posY = moveY;
						}
					}

				}else{
					if(moveX != homeX){
						posX -= stepX;
						posY -= stepY;
						if(posX <= moveX){
							attrs[7] = savedSequence;
							frameState[0] = savedFrameIndex;
							frameState[1] = savedTick;
							moving = false;
							updateAnim();
							posX = moveX;
							posY = moveY;
						}

					}else{
						posX -= stepX;
						posY -= stepY;
						if(posX >= moveX){
							attrs[7] = savedSequence;
							frameState[0] = savedFrameIndex;
							frameState[1] = savedTick;
							moving = false;
							updateAnim();
							posX = moveX;
							posY = moveY;
						}
					}
				}

			}
			return true;
		}

		// States 2 and 5 wait for the current animation to finish, then return to mode 0 and
		// placement 0. State 6 marks an idle hero who is not on the field with flag 256 and clears
		// flags 8, 16 and 128. Unknown states return false.
		switch(state){

		case 0:
			break;

		case 1:
			break;

		case 2:
			if(isIdle()){
				setMode((short)0);
				placeAt((short)0 , attrs[15]);
			}
			break;

		case 3:
			break;

		case 4:
			break;

		case 5:
			if(isIdle()){
				placeAt((short)0 , attrs[15]);
				setMode((short)0);
			}
			break;

		case 6:
			if(params[9]<0)skipCounter++;
			if(isIdle() && !this.active){
				addFlags(256);
				clearFlags(8);
				clearFlags(16);
				clearFlags(128);
				
			}
			
			break;

		default:
			return false;
		}
		return true;
	}

	/**
	 * Only type is range-checked; level must be 0..3, the row length.
	 */
	public final short getTile(short type,short level){
		if(type>= 0 && type < typeTable.length){
			return typeTable[type][level];
			
		}
		return -1;
	}

	/**
	 * Reverse lookup: returns the first row that contains ch, or -1 for -1 or no match. Each row
	 * repeats its own index, so a value from 0 to 5 maps back to itself.
	 */
	public final byte getZone(short ch){
		if(ch == -1)return -1;
		for (int i = 0; i < typeTable.length; i++) {
			for (int j = 0; j < typeTable[i].length; j++) {
				if( ch == typeTable[i][j]){
					return (byte)i;
				}
			}
		}		
		return -1;
	}


	private static short typeTable[][]={{0x0,0x0,0x0,0x0},{0x1,0x1,0x1,0x1},{0x2,0x2,0x2,0x2},{0x3,0x3,0x3,0x3},{0x4,0x4,0x4,0x4},{0x5,0x5,0x5,0x5}};


	/**
	 * HP stays within 0..params[2]. A negative amount deals damage.
	 */
	public final void addHp(int amount ){
		params[3] +=amount ;
		if(params[3] > params[2]){
			params[3] = params[2];
		}else{
			if(params[3] < 0){
				params[3] = 0;
			}
		}
	}

	/**
	 * Same clamp as addHp, using params[5] against its maximum params[4].
	 */
	public final void addMp(int amount ){
		params[5] += amount;

		if(params[5] > params[4]){
			params[5] = params[4];
		}else{
			if(params[5] < 0){
				params[5] = 0;
			}
		}
	}


	/**
	 * One row per branch (setBranch allows up to 4). attackTarget reads column 0 as the attacker's
	 * percent bonus to damage dealt, and column 1 as the target's percent cut to damage taken.
	 */
	public static int classModifiers[][] = {
		{10,10,10,10,10,10},// 0 
		{-20,-10,20,20,-10,10 },  // 1
		{20,-20,5,5,-20,30},		 //2
		{-30,30,5,5,30,20},	 //3
		{30,20,20,15,30,30},
	};

	/**
	 * Here "this" is the hero taking the hit and attacker supplies the attack value. Base damage
	 * is (attack - own defense) * (100 - own class column 1)% * (100 + attacker class column 0)%
	 * * a random 95..99%. Example: attack 200, defense 50, own branch 1 (col1 -10), attacker
	 * branch 2 (col0 20): 150*110/100=165, 165*120/100=198, 198*97/100=192.
	 */
	private boolean attackTarget(Skill skill,Hero attacker,int attack ,int type) {

		int hurt =  0;
		if(attacker.branch >= 0){
			if(branch >= 0 )
				hurt = ((attack - getDefense() )* (100 - classModifiers[branch][1]) / 100 *  ( 100 +classModifiers[attacker.branch][0] ) / 100 ) * GameUtils.randomRange(95 , 99) / 100;
			else
				hurt = ((attack - getDefense()  ) *  ( 100 +classModifiers[attacker.branch][0] ) / 100 ) * GameUtils.randomRange(95 , 99) / 100;
		}
		else{
			if(branch >= 0)
				hurt = ((attack - getDefense()) * (100 - classModifiers[branch][1]) / 100 ) * GameUtils.randomRange(95 , 99) / 100;
			else
				hurt = ((attack - getDefense()) ) * GameUtils.randomRange(95 , 99) / 100;
		}
		// Status modifiers apply in this order, each with integer division: target primary 1 takes
		// +30%, attacker primary 2 deals -30%, attacker secondary 5 or 7 deals +30%, target
		// secondary 6 or 7 takes -30%. Example: 192 against a primary-1 target becomes 249.
		if(this.primaryType == 1){
			hurt = hurt * (100 +30 ) / 100;

		}
		if(attacker.primaryType == 2 ){
			hurt = hurt * (100 -30) / 100;
		}

		if(attacker.secondaryType == 5 || attacker.secondaryType == 7){
			hurt = hurt * (100 +30 ) / 100;
		}

		if(this.secondaryType == 6 || this.secondaryType == 7){
			hurt = hurt * (100 -30 ) / 100;
		}
		boolean gainHp =  false;
		// The attacker's skills can boost the hit. A skill at index 6 with property 9 equal to 1
		// gives +20% when the skill used has a positive index and is active. An active skill at
		// index 10 with property 9 equal to 0 doubles a basic attack (index 0).
		if(attacker.skills != null){
			for (int i = 0; i < attacker.skills.length; i++) {

				if(attacker.skills[i] != null ){
					if(attacker.skills[i].getProperty(9, 0) == 1 && attacker.skills[i].getIndex() == 6  ){
						if(skill.getIndex() > 0 ){
							if(skill.getActive()){
								hurt = hurt * (100 +20 ) / 100;
							}						
						}
					}
				}	
				if(attacker.skills[i] != null ){
					if(skill.getIndex() == 0 && attacker.skills[i].getProperty(9, 0) == 0 && attacker.skills[i].getIndex() == 10   ){						
						if(attacker.skills[i].getActive() ) {
							hurt *= 2;
						}

					}
				}
				if(attacker.skills[i] != null  && skill.getIndex() == 0){
					// Index 17 is read only when skills has at least 18 slots; otherwise
					// the index would be out of range.
					if(attacker.skills.length >=18 &&  attacker.skills[17].getActive()){ //反擊吸血
						gainHp = true;
					}
				}
			}
		}
		// A skill at maximum exp adds 10%.
		if(skill.getExp() == Skill.maxExp ){
			hurt = hurt * (100 +10 ) / 100;
		}

		// Looks for accessory 97 on the target. With it a critical multiplies by 15/10, without it
		// by 13/10; for example 200 becomes 300 or 260.
		boolean has = false;
		Hero target = this;
		for (int i = 0; i < target.accessories.length; i++) {
			Equipment eq = null;
			if((eq = target.accessories[i])!= null){

				if(eq.getIndex() == 97){
					has = true;
				}

			}
		}
		if(critical) {
			if(has)	hurt = hurt * 15 / 10;
			else hurt = hurt * 13 / 10;
		}

		// All healing the attacker receives from this hit is added up here and shown as one "+"
		// number.
		int tempHp = 0;
		if(gainHp && hurt >0 ){
			attacker.addHp(hurt / 20);
			tempHp = Math.abs(hurt/20);
		}


		// Skill 17 returns a fifth of the damage to the attacker, skill 25 a tenth of the
		// attacker's max HP, and skill 26 fifteen percent of max HP, once while bonusAvailable
		// holds.
		if(attacker.skills != null && skill.getIndex() > 0){	
			if(skill.getIndex() == 17){	
				attacker.addHp(hurt/5);
				tempHp +=  Math.abs(hurt/5);
			}
			if(skill.getIndex() == 25){		
				attacker.addHp(attacker.params[2] /10);
				tempHp +=  Math.abs(attacker.params[2] /10);
			}
			if(skill.getIndex() == 26 && bonusAvailable){		
				bonusAvailable = false;
				attacker.addHp(attacker.params[2] * 15/100 );
				tempHp +=  Math.abs(attacker.params[2] * 15/100 );
			}
		}
		// Accessory 110 on the target, on a basic attack, gives the attacker a twentieth of the
		// damage.
		for (int i = 0; i < target.accessories.length; i++) {
				Equipment eq = null;
				if((eq = target.accessories[i])!= null){
					if(eq.getIndex() == 110 && skill.getIndex() == 0){		
						attacker.addHp(hurt / 20);
						tempHp +=  Math.abs(hurt / 20);
					}
				}
			}
		

		if(tempHp != 0){
			attacker.showFloatText(Math.abs(tempHp), false);
		}	
		

		// A hit always does at least one point: zero or negative damage becomes -1.
		int result = -(hurt > 0?hurt:1);

		lastDamage = result;
		if(lastDamage != 0){
			addHp(result);
			showFloatText(Math.abs(result), true);
		}

		// Mode 5 is the hit reaction; runState state 5 returns the hero to mode 0 once it is idle.
		setMode((short)5);
		setStance((short)type);
		return true;
	}

	/**
	 * This hero is the target and user acts on it. Goods and support skills run an opcode list
	 * from row 4: 1 revives, 2 restores HP, 3 restores MP. A following 32767 means the next value
	 * is a percent of the maximum. Offensive skills roll a miss first. The method returns false
	 * only on that miss.
	 */
	public final boolean takeAction(Hero user, Element element,int type) {
		boolean 
		result = true;



		if(element instanceof Goods){
			Goods used = (Goods)element;
			short data[] = used.getExtraRow(4);

			// a value of 32767 means the following entry is a percentage
			for (int i = 0; i < data.length; i++) {
				switch (data[i]) {
				// Revive restores flags 8 and 16, clears 256 and 128, sets HP to 0 and returns to
				// idle mode and placement.
				case 1 : //復活

					addFlags(8);
					addFlags(16);
					clearFlags(256);
					clearFlags(128);
					params[3] = 0;
					setMode((short)0);
					placeAt((short)0 , attrs[15]);
					break;
				case 2: // 加體力
					// Accessory 101 on the user scales restores by 12/10. Example: [2, 50] heals
					// 50, or 60 with it; [2, 32767, 20] at max HP 300 heals 60, or 72.
					int hpScale = 10;
					for (int j = 0; j < user.accessories.length; j++) {
						Equipment eq = null;
						if((eq = user.accessories[j])!= null){

							if(eq.getIndex() == 101){
								hpScale = 12;
							}

						}
					}
					if(32767 != data[i+1]){
						addHp(data[i+1] * hpScale / 10);
						showFloatText(data[i+1] * hpScale / 10, false);
					// Skipping the operand keeps it from being read as the next opcode.
					i++;
					}else{
						addHp(data[i+2] * params[2] / 100 * hpScale / 10);
						showFloatText(data[i+2] * params[2] / 100 * hpScale / 10, false);
						i+=2;
					}
					break;
				case 3: // 加魔力
					int mpScale = 10;
					for (int j = 0; j < user.accessories.length; j++) {
						Equipment eq = null;
						if((eq = user.accessories[j])!= null){

							if(eq.getIndex() == 101){
								mpScale = 12;
							}

						}
					}
					if(32767 != data[i+1]){
						addMp(data[i+1] * mpScale / 10);
						showFloatText(data[i+1] * mpScale / 10, false);
					i++;
					}else{
						addMp(data[i+2] * params[4] / 100 * mpScale / 10);
						showFloatText(data[i+2] * params[4] / 100 * mpScale / 10, false);
						i+=2;
					}
					break;
				}
			}

		}else{
			if(element instanceof Skill){

				Skill used = ((Skill)element);
				short cost = used.getProperty(0,0);

				if(user.params[9] >= 0){

					// Records the skill in the battle slot for the user's class index; a negative
					// class skips this.
					BattleScene.slots[user.params[9]] = used;
				}
				if(cost > 0){
					// 計算落空或暴擊

					int critBonus = 0;
					int evadeBonus = 0;
					// Both bonuses come from this hero's own skill list: index 12 adds 100 to the
					// critical roll and index 24 adds agility + 100 to the evade roll.
					if(skills != null){
						for (int i = 0; i < skills.length; i++) {
							if(skills[i] != null && skills[i].getIndex() == 12 && skills[i].getActive()){
								critBonus = 100;
							}
							if(skills[i] != null && skills[i].getIndex() == 24 && skills[i].getActive() ){
								evadeBonus = params[13] + 100;

							}
						}
					}


					// The miss chance is per mille and uses the defender's agility: (agility +
					// evadeBonus) * 70%. Example: agility 50 gives 35/1000. A miss returns before any
					// damage is applied.
					if(GameUtils.randomChance((params[13] +evadeBonus) * 70 / 100,1000)){
						missed = true;
						return false;
					}

					missed = false;

					// The critical chance is per mille from the user's luck: (luck + critBonus) *
					// 70%. Example: luck 100 gives 70/1000.
					if(GameUtils.randomChance((user.params[12] +critBonus) * 70 / 100,1000)){
						critical = true;
					}else{
						critical = false;
					}

					//
					if(cost != 32767){
						attackTarget(used,user,user.getAttack()+cost, type);
					}
					else{
						attackTarget(used,user,user.getAttack()* used.getProperty(0,1) /100, type );
					}


					// Accessory 100 on the user adds 10 to the percent chance in property 12. On
					// success, property 11 (1..4) sets primaryType and property 13 sets
					// primaryValue, replacing any earlier primary status.
					int statusBonus = 0;
					for (int i = 0; i < user.accessories.length; i++) {
						Equipment eq = null;
						if((eq = user.accessories[i])!= null){

							if(eq.getIndex() == 100){
								statusBonus = 10;
							}

						}
					}

					if(GameUtils.randomChance(used.getProperty(12,0) + statusBonus,100)){
						if(used.getProperty(11,0) == 1){

							primaryValue = used.getProperty(13,0);				
							primaryType = 1;
						}
						if(used.getProperty(11,0) == 2){

							primaryValue = used.getProperty(13,0);
							primaryType = 2;
						}
						if(used.getProperty(11,0) == 3){

							primaryValue = used.getProperty(13,0);
							primaryType = 3;
						}
						if(used.getProperty(11,0) == 4){

							primaryValue = used.getProperty(13,0);
							primaryType = 4;
						}
					}
				}
				else{
					// A cost of zero or less is a support skill: property 11 values 5..8 set the
					// secondary status, which attackTarget and draw read.
					if(used.getProperty(11,0) == 5){

						secondaryValue = used.getProperty(13,0);
						secondaryType = 5;
					}
					if(used.getProperty(11,0) == 6){

						secondaryValue = used.getProperty(13,0);
						secondaryType = 6;
					}
					if(used.getProperty(11,0) == 7){
						secondaryValue = used.getProperty(13,0);
						secondaryType = 7;
					}
					if(used.getProperty(11,0) == 8){

						secondaryValue = used.getProperty(13,0);
						secondaryType = 8;
					}


					short data[] = used.getValues(4);
					for (int i = 0; i < data.length; i++) {
						switch (data[i]) {
						case 1 : //復活

							addFlags(8);
							addFlags(16);
							clearFlags(256);
							clearFlags(128);
							params[3] = 0;
							setMode((short)0);
							placeAt((short)0 , attrs[15]);
							break;
						case 2: // 加體力
							// Skill restores gain 10% at maximum exp. Example: [2, 32767, 20] at
							// max HP 300 heals 60, or 66.
							int pz = 100;
							if(used.getExp() == Skill.maxExp ){
								pz =  110;
							}


							if(32767 != data[i+1]){
								addHp(data[i+1] * pz / 100);
								showFloatText(data[i+1] * pz / 100, false);
								i++;
							}
							else{
								addHp(data[i+2] * params[2] / 100 * pz / 100);
								showFloatText(data[i+2] * params[2] / 100 * pz / 100, false);
								i+=2;
							}
							break;
						case 3: // 加魔力
							int pv = 100;
							if(used.getExp() == Skill.maxExp ){
								pv =  110;
							}
							if(32767 != data[i+1]){
								addMp(data[i+1] * pv / 100);
								showFloatText(data[i+1]* pv / 100,false);
								i++;
							}
							else{
								addMp(data[i+2]* params[4] / 100 * pv / 100);
								showFloatText(data[i+2]* params[4] / 100 * pv / 100,false);
								i+=2;
							}
							break;
						}
					}
				}

			}
		}
		return result;
	}

	/**
	 * Copies the non-null entries into an array one longer and puts the new effect last, so old
	 * nulls are dropped but the spare slots stay empty. Example: [a, null] becomes [a, null,
	 * effect].
	 */
	public final void addEffect(Animation effect ){

		Animation group[];

		if((group = effects) == null){
			group  = new Animation[ 1 ];

		}
		else{
			Animation temp[] ;
			temp  = new Animation[group.length + 1 ];
			int idx = 0;
			for (int i = 0; i < group.length; i++) {
				if(group[i] != null)	temp[idx++] = group[i];			
			}

			group = temp;
		}

		effects = group;	
		effects[effects.length -1] = effect;
	}

	/**
	 * plus true, as passed for damage, gives "-count" drawn with style 2; false gives "+count"
	 * drawn with style 1.
	 */
	public final void showFloatText(int count ,boolean plus){

		hasFloatText = true; 
		floatFrame = 0;
		floatNegative = !plus;
		floatText =  floatNegative? "+"+count : "-"+count;
	}

	public final void clearFloatText(){	
		hasFloatText = false;
		floatText = "";
	}

	/**
	 * Draws one frame of the number. Glyph positions come from ret[i][1] and ret[i][2] of the
	 * current layout frame. A critical moves the digits 47 pixels right and puts the critical mark
	 * 24 pixels left of the first glyph. Returns true after the last frame of the group so
	 * drawOverlay can stop.
	 */
	private boolean drawFloatText(Graphics graphics,String  content ,int x , int y ,int type) {

				int ret[][];
				ret = BattleUi.getLayoutAt(BattleUi.DAMAGE_DIGITS + floatFrame, x, y - 50);
				if(critical){
					ret = BattleUi.getLayoutAt(BattleUi.DAMAGE_DIGITS + floatFrame, x + 47, y - 50);
					BattleUi.drawLayout(graphics, BattleUi.CRITICAL_MARK, ret[0][1]-24, y - 50);
				}

				if(content == null) return false;
				for (int i = 0; i < content.length(); i++) {
					char ch = content.charAt(i);
					BattleUi.drawGlyphText(graphics, ch + "", ret[i][1], ret[i][2], type);
				}
				
				floatFrame++;
				if( floatFrame >= BattleUi.getGroupSize(BattleUi.DAMAGE_DIGITS)) {
					floatFrame = BattleUi.getGroupSize(BattleUi.DAMAGE_DIGITS) - 1;
					floatFrame = 0;
					return true;
				}
				

				return false;
	}

	/**
	 * True only when attrs[3] is 0 or flag 256 is set, no effects remain and the hero stands
	 * exactly at home.
	 */
	public final boolean isAtRest(){
		if( (attrs[3] == 0 || hasFlags(256)) && effects==null && posX == homeX && posY==homeY){

			return true;
		}
		return false;
	}

	public final void setWeapon(Skill weapon){
		this.weapon = weapon;
		
	}

	/**
	 * Leaves an empty array rather than null, so the next addSkill appends into a length-one
	 * array.
	 */
	public final void clearInventory(){
		skills = new Skill [0];
	}

	/**
	 * Fills the first null slot. A skill whose index matches a slot before that null is ignored.
	 * If there is no null slot, the array grows by one.
	 */
	public final void addSkill(Skill skill) {
		if(skills == null){
			skills = new Skill[4];
		}

		for (int i = 0; i < skills.length; i++) {
			if(skills[i] == null){
				skills[i] = skill;
				return;
				
			}else
			if(skill != null && skills[i].getSkillIndex() == skill.getSkillIndex()){
				return;
				
			}
		}

		//expand
		Skill temp[];
		temp = new Skill[skills.length + 1];
		for (int i = 0; i < skills.length; i++) {
			temp[i] = skills[i];
		}
		temp[temp.length-1] = skill;
		skills = temp;

	}

	/**
	 * Works like addSkill but activates the skill and gives skills with a negative property 0 a
	 * one-time 50 exp. On a duplicate, the stored instance is updated and the argument is dropped.
	 */
	public final void learnSkill(Skill skill) {
		if(skills == null){
			skills = new Skill[4];
		}

		for (int i = 0; i < skills.length; i++) {
			if(skills[i] == null){
				skills[i] = skill;
				skills[i].setActive(true);
				if(skills[i].getProperty(0,0) < 0){
					skills[i].addExp((short)50);
				}
				return;
			}else
			if(skill != null && skills[i].getSkillIndex() == skill.getSkillIndex()){
				skills[i].setActive(true);
				if(skills[i].getProperty(0,0) < 0){
					skills[i].addExp((short)50);
				}
				return;
			}
		}

		//expand
		Skill temp[];
		temp = new Skill[skills.length + 1];
		for (int i = 0; i < skills.length; i++) {
			temp[i] = skills[i];
		}
		temp[temp.length-1] = skill;
		temp[temp.length-1].setActive(true);
		if(temp[temp.length-1].getProperty(0,0) < 0){
			temp[temp.length-1].addExp((short)50);
		}
		skills = temp;

	}

	/**
	 * The weights come from skillWeights, which may differ in length from skills after it
	 * grows. Any index outside skills gives null.
	 */
	public final Skill pickRandomSkill() {


		int result = GameUtils.randomWeightedIndex(this.skillWeights );
		if( result < 0 || result >= skills.length){
			return null;
		}

		return skills[result];

	}
	/**
	 * Returns a compact copy of the non-null slots; an empty array when skills is null.
	 */
	public final Skill[] getSkills() {
		Vector vector = new Vector();
		for (int i = 0; skills != null && i < skills.length; i++) {
			if(skills[i]!=null)vector.addElement(skills[i]);
		}
		Skill array[] = new Skill[vector.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = (Skill)vector.elementAt(i);
		}

		return array;

	}

	/**
	 * Same compaction, keeping only skills whose property 9 equals type.
	 */
	public final Skill[] getSkillsOfType(byte type){
		Vector list = new Vector();
		for (int i = 0; skills != null && i < skills.length; i++) {
			if(skills[i]!=null)list.addElement(skills[i]);
		}
		Vector typeList = new Vector();
		Enumeration itor = list.elements();
		while (itor.hasMoreElements()) {
			Skill skill = (Skill) itor.nextElement();
			if(skill.getProperty(9,0) == type )
				typeList.addElement(skill);
		}
		Skill array[] = new Skill[typeList.size()];
		int index =0;
		itor = typeList.elements();
		while (itor.hasMoreElements()) {
			Skill skill = (Skill) itor.nextElement();
			array[index++] = skill;
		}
		return array;
	}

	/**
	 * Same filter over the shared BattleUi.skills list instead of this hero's slots.
	 */
	public static Skill[] getAllSkillsOfType(byte type) {
		Vector list = new Vector();
		for (int i = 0; i < BattleUi.skills.length; i++) {
			if(BattleUi.skills[i] != null)list.addElement(BattleUi.skills[i]);
		}
		Vector typeList = new Vector();
		Enumeration itor = list.elements();
		while (itor.hasMoreElements()) {
			Skill skill = (Skill) itor.nextElement();
			if(skill.getProperty(9,0) == type )
				typeList.addElement(skill);
		}
		Skill array[] = new Skill[typeList.size()];
		int index =0;
		itor = typeList.elements();
		while (itor.hasMoreElements()) {
			Skill skill = (Skill) itor.nextElement();
			array[index++] = skill;
		}
		return array;
	}

	public final Skill getWeapon(){ return weapon ;}

	/**
	 * HP must stay strictly above the HP cost, so paying it cannot reach 0: 20 HP against a cost
	 * of 20 fails. MP only needs to match the MP cost. applyStatBonus deducts both.
	 */
	public final boolean canAfford(Skill skill){
		
		if(skill == null){
			return false;
		}
		
		if( params[3] > skill.getProperty(2, 0) && params[5] >= skill.getProperty(3, 0)){
			return true;
		}
		
		return false;
	}
		
		
	public static boolean isSkillActive(Skill skill){
		
		if(skill == null){
			return false;
		}
		else{
			return skill.getActive();
		}
					
	}
	/**
	 * Skills with a negative property 0 are not usable; learnSkill gives them the 50 exp grant.
	 */
	public static boolean isSkillUsable(Skill skill){
		
		if(skill == null){
			return false;
		}
		else{
			return skill.getProperty(0, 0) >= 0;
		}
					
	}
	
	/**
	 * The user's side of an action: goods lose one unit from PlayerData and skills deduct their
	 * costs. Mode 2 starts, and property 5, when non-negative, picks the stance. runState state 2
	 * returns to mode 0 once idle. Effects on the target come from takeAction.
	 */
	public final void  useItem(Element item ){
		short status = -1;
		if(item instanceof Goods){
			Goods goods = (Goods)item;
			PlayerData.removeGoods(goods.id ,1);
			status = goods.getProperty(5 , 0);
		}
		else{
			if(item instanceof Skill){

				Skill skill = ((Skill)item);
				
				applyStatBonus(skill);
				status = skill.getProperty(5 , 0);

			}
		}

		this.setMode((short)2);
		if(status >= 0) setStance(status);

	}
	/**
	 * Unscaled restore from row 4 that leaves inventory alone; a percent entry is taken of the
	 * maximum as an absolute value.
	 */
	public final void applyGoods(Goods goods ){
		short data[] = goods.getExtraRow(4);

		for (int i = 0; i < data.length; i++) {
			switch (data[i]) {
			case 2: // 加體力

				if(32767 != data[i+1]){
					addHp(data[i+1]);
				i++;
				}else{
					addHp(Math.abs(params[2] * data[i+2]/100));
					i+=2;
				}
				break;
			case 3: // 加魔力
				if(32767 != data[i+1]){

					addMp(data[i+1]);
				i++;
				}
				else{
					addMp(Math.abs(params[4] * data[i+2]/100));
					i+=2;
				}
				break;
			}
		}
		
	}





	/**
	 * Same restore as applyGoods, but takes one unit of the goods from PlayerData first.
	 */
	public final void consumeGoods(Goods goods ){
		PlayerData.removeGoods(goods.id ,1);

		short data[] = goods.getExtraRow(4);

		for (int i = 0; i < data.length; i++) {
			switch (data[i]) {
			case 2: // 加體力

				if(32767 != data[i+1]){
					addHp(data[i+1]);
				i++;
				}else{
					addHp(Math.abs(params[2] * data[i+2]/100));
					i+=2;
				}
				break;
			case 3: // 加魔力
				if(32767 != data[i+1]){
					addMp(data[i+1]);
				i++;
				}
				else{
					addMp(Math.abs(params[4] * data[i+2]/100));
					i+=2;
				}
				break;
			}
		} 
	}

	public final void applyStatBonus(Skill skill){
		addHp(-skill.getProperty(2,0));
		
		// The MP cost is skipped while GameData.flag(19) is nonzero; the HP cost always applies.
		if(GameData.flag(19) == 0)
			addMp(-skill.getProperty(3,0));
	}


	/**
	 * Renders the sprite, effects, status icons and hints for one frame. Sprites are mirrored when
	 * attrs[15] is 1, 5 or 7. An active hero in state 6 holds the last frame of its sequence when
	 * idle. Otherwise the frame only advances through updateAnim while the hero is not flashing.
	 */
	public final void draw(Graphics g,int x ,int y){

		if(missed ) x += 20;

		Object base = null;
		{
			Sprite table = getModel();


			if( attrs[3] == 6 && isIdle() &&  this.active){

				table.drawFrame(g, attrs[7], table.getFrameCount(attrs[7]) - 1, x, y - attrs[4],
						(  attrs[15] == 1|| attrs[15] == 5|| attrs[15] == 7)? true : false);

			}  
			else{
				try {
					// Cell flag 32 switches to the drawFrame overload that takes an extra null
					// argument.
					if(!testCellFlag(32)){
						try {
							table.drawFrame(g, attrs[7], frameState[0], x, y - attrs[4],
									(attrs[15] == 1 || attrs[15] == 5 || attrs[15] == 7)? true : false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						table.drawFrame(g, attrs[7], frameState[0], x, y - attrs[4],
								(attrs[15] == 1 || attrs[15] == 5 || attrs[15] == 7)? true : false, null);
					}
					if(!flashing){
						updateAnim();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}


		}
		// Each effect is applied to the scene, then drawn, and dropped when its draw returns true.
		// The array is then compacted, or set to null when nothing is left.
		if(effects != null){

			for (int i = 0; i < effects.length; i++) {
				if(effects[i] != null){
					BattleScene.applyEffect(effects[i]);

					if(effects[i].draw(g,x , y , attrs[4])) {
						effects[i] = null;
					}

				}

			}
			// remove empty
			Animation group[];

			if((group = effects) == null){
				group  = new Animation[ 1 ];

			}
			else{
				int availableCount = 0;

				for (int i = 0; i < group.length; i++) {
					if(group[i] != null) availableCount++;
				}
				if(availableCount == 0){
					group = null;
				}else{
					Animation temp[] ;
					temp  = new Animation[availableCount];
					int idx = 0;
					for (int i = 0; i < group.length; i++) {
						if(group[i] != null)	temp[idx++] = group[i];			
					}

					group = temp;
				}
			}
			effects = group;	

		}
		g.setColor(0xFF0000);
		// Each status type 1..8 draws the UNIT_SLOTS entry offset by its value; 0 draws nothing.
		switch(this.primaryType){
		case 1:
			BattleUi.drawLayout(g, BattleUi.UNIT_SLOTS+1,
					x  , y);
			break;

		case 2:
			BattleUi.drawLayout(g, BattleUi.UNIT_SLOTS+2,
					x  , y);
			break;

		case 3:
			BattleUi.drawLayout(g, BattleUi.UNIT_SLOTS+3,
					x  , y);
			break;

		case 4:
			BattleUi.drawLayout(g, BattleUi.UNIT_SLOTS+4,
					x  , y);
			break;
		}
		switch(this.secondaryType){
		case 5:
			BattleUi.drawLayout(g, BattleUi.UNIT_SLOTS+5,
					x  , y);
			break;
			
		case 6:
			BattleUi.drawLayout(g, BattleUi.UNIT_SLOTS+6,
					x  , y);
			break;
			
		case 7:
			BattleUi.drawLayout(g, BattleUi.UNIT_SLOTS+7,
					x  , y);
			break;

		case 8:
			BattleUi.drawLayout(g, BattleUi.UNIT_SLOTS+8,
					x  , y);
			break;
		}

		if(missed){
			BattleUi.drawLayout(g, BattleUi.MISS_MARK ,
				x  , y );
		}
		if(flashing){

			// Drawn at a fixed screen point, not relative to the hero.
			BattleUi.drawLayout(g, BattleUi.HINT_FLASH+ flashFrame ,
					120  , 160 );

			flashFrame++;
			if(flashFrame >= BattleUi.getGroupSize(BattleUi.HINT_FLASH)) flashFrame = 0;

		}

		if(this.maxLevelShown){
			maxLevelShown = !BattleUi
					.drawTip(g , "\u5df2\u5230\u7b49\u7ea7\u4e0a\u9650!"  , 15);
		}

	}

	/**
	 * Draws the pending float number; when drawFloatText finishes, hasFloatText turns false and
	 * later calls draw nothing.
	 */
	public final void drawOverlay(Graphics g,int x ,int y){
		if(hasFloatText){

			if(floatNegative){
				hasFloatText = !drawFloatText(g,floatText,x,y,1);
			}
			else {
				hasFloatText = !drawFloatText(g,floatText,x,y,2);
			}

		}

	}



	public final void resetActions(){
		actionCount = 0;
	}

	/**
	 * At HP 0 or below the hero switches to mode 6 and placement 3 and sets flag 128, which revive
	 * clears.
	 */
	public final void checkDeath(){
		if(this.params[3] <= 0){
			setMode((short)6);
			placeAt((short)3, this.attrs[15]);
			addFlags(128);
		}
	}

	public final boolean isActiveWaiting(){
		if(active && attrs[3] == 6 ){
			return true;
		}
		return false;
	}




	/**
	 * pos must be inside accessories (0..5 for the initial six slots).
	 */
	public final Equipment getEquipment(short pos){
		return accessories[pos];
	}

	/**
	 * Returns the live array, so writes through it skip recalcStats.
	 */
	public final  Equipment[] getEquipments() {
		return accessories;
	}
	public static boolean hasEquipment(Equipment eq){
		if(eq == null){
			return false;
		}
		return true;
	}

	/**
	 * An occupied slot's item goes back to PlayerData through unequip before it is replaced; stats
	 * are then recalculated.
	 */
	public final  void equip(Equipment eq,int index) {
		if(eq == null){
			return ;
		}
		if(accessories[index] != null){
			unequip((byte)index);
		}

		accessories[index] = eq;

		recalcStats();

	}




	/**
	 * Same as equip(eq, index), with the slot taken from the item's property 7.
	 */
	public final  void equip(Equipment eq) {
		if(eq == null){
			return ;
		}

		short pos = eq.getProperty(7, 0);
		if(accessories[pos] != null){
			unequip((byte)pos);
		}
		accessories[pos] = eq;

		recalcStats();
	}

	/**
	 * Returns the item to PlayerData stock, empties the slot and recalculates stats.
	 */
	private  void unequip(byte pos){
		if(pos < 0 && pos >= 6){
			return ;

		}	
		PlayerData.addEquipment(accessories[pos]);
		accessories[pos] = null;
		recalcStats();
	}

	/**
	 * Counts up from the current level while exp reaches the column-5 threshold of the class
	 * table. Example: level 3, exp 500, thresholds 400 at 3 and 600 at 4 gives 4. A negative class
	 * returns -1.
	 */
	public final int computeLevel() {
		if(params[9] < 0){
			return -1;
		}
		int index = params[8] ;
		while(params[10] >= PlayerData.getLevelUpValue(params[9], index ,5)){	
			index++;

		}
		return index;
	}

	/**
	 * Raises the level by one, refreshes luck, agility and the next-level exp from the table,
	 * recalculates, then fully restores HP and MP.
	 */
	public final void levelUp(){
		params[8]++;
		params[12] = PlayerData.getLevelUpValue(params[9], params[8] ,7);
		params[13] = PlayerData.getLevelUpValue(params[9], params[8] ,8);
		params[11] = PlayerData.getLevelUpValue(params[9], params[8] ,5);

		recalcStats();
		params[3] = params[2];
		params[5] = params[4];
	}

	/**
	 * Past 60 it only raises the max-level tip. A target at or below the current level does
	 * nothing. Otherwise it levels one step at a time, so each step's recalculation and full
	 * restore run.
	 */
	public final void levelUpTo(int target ){
		if(target > 60){
			maxLevelShown = true;
			BattleUi.resetTipState();
			return;
		}


		if(target <= params[8]){
			return;
		}

		while (params[8] < target) {
			levelUp();
		}

	}

	public final int getAttack() {

		return params[6];
	}

	public final int getDefense(){

		return params[7];
	}


	/**
	 * Rebuilds max HP, max MP, attack, defense, luck and agility from the level table columns 2,
	 * 3, 0, 1, 7 and 8. Equipment adds properties 2 and 3 as-is; properties 0, 1, 10 and 4 count
	 * times 5. Then come the flat bonuses, then the growth row. Current HP and MP are clamped
	 * after each maximum changes.
	 */
	public final void  recalcStats(){
		int hp = PlayerData.getLevelUpValue(params[9], params[8] ,2);
		for (int i = 0; i < accessories.length; i++) {
			Equipment eq = null;
			if((eq = accessories[i])!= null){

				hp += eq.getProperty(2, 0);
				
			}
		}
		
		
		params[2] = hp + this.hpBonus;
		if(params[3] > params[2]) params[3] = params[2];	

		hp = PlayerData.getLevelUpValue(params[9], params[8] ,3);
		for (int i = 0; i < accessories.length; i++) {
			Equipment eq = null;
			if((eq = accessories[i])!= null){

				hp += eq.getProperty(3, 0);
				
			}
		}
		
		
		params[4] = hp + this.mpBonus;
		if(params[5] > params[4]) params[5] = params[4];
		

		hp = PlayerData.getLevelUpValue(params[9], params[8] ,0);
		
		if(skills != null &&  skills.length >=30 && skills[29] != null && skills[29].getActive()){
			// The compound assignment truncates back to int: 101 becomes 131 (131.3).
			hp += hp * .3;
		}
		
		for (int i = 0; i < accessories.length; i++) {
			Equipment eq = null;
			if((eq = accessories[i])!= null){

				hp += eq.getProperty(0, 0) * 5;
				
			}
		}
		
		params[6] = hp + attackBonus;
		
		hp = PlayerData.getLevelUpValue(params[9], params[8] ,1);
		if(skills != null &&  skills.length >=30 && skills[29] != null && skills[29].getActive()){
			hp += hp * .3;
		}
		
		for (int i = 0; i < accessories.length; i++) {
			Equipment eq = null;
			if((eq = accessories[i])!= null){

				hp += eq.getProperty(1, 0) * 5;
				
			}
		}
		params[7] = hp + this.defenseBonus;
		
		
		hp = PlayerData.getLevelUpValue(params[9], params[8] ,7);
		for (int i = 0; i < accessories.length; i++) {
			Equipment eq = null;
			if((eq = accessories[i])!= null){

				hp += eq.getProperty(10, 0) * 5;
				
			}
		}
		params[12] = hp + this.luckBonus;

		hp = PlayerData.getLevelUpValue(params[9], params[8] ,8);
		for (int i = 0; i < accessories.length; i++) {
			Equipment eq = null;
			if((eq = accessories[i])!= null){

				hp += eq.getProperty(4, 0) * 5;
				
			}
		}
		params[13] = hp + this.agilityBonus;
		
		
		// A negative growthIndex skips growth; otherwise the recipe at growthIndex + class * 9
		// adds row 2 in the order attack, defense, max HP, max MP, luck, agility.
		if(this.growthIndex < 0){
			return;
		}		
		
		growthTable = new ForgeRecipe(this.growthIndex + params[9] * 9);
			short data[]  = growthTable.getPropertyRow(2);
			if(data == null){
				return;
			}
			this.params[6] += data[0];
			this.params[7] += data[1];
			
			this.params[2] += data[2];
			if(params[3] > params[2]) params[3] = params[2];	
			this.params[4] += data[3];
			if(params[5] > params[4]) params[5] = params[4];	
			
			this.params[12] += data[4];
			this.params[13] += data[5];
		
		
	}

	/**
	 * tryAct counts against actionLimit; resetActions sets this back to 0.
	 */
	public byte actionCount ;
	public byte actionLimit;
	public byte slotIndex;



	/**
	 * Static and rebuilt on every recalcStats call with growth.
	 */
	private static ForgeRecipe growthTable;


	/**
	 * Target and per-tick step of the current move; runState subtracts the step each tick.
	 */
	private short moveX,moveY,stepX,stepY;
	/**
	 * Animation sequence, frame and tick saved at move start and restored when the move ends.
	 */
	private short savedSequence,savedFrameIndex,savedTick;
	private boolean moving;
	/**
	 * The step is half the distance from home, not from posX, so this assumes the hero starts at
	 * home. It arrives in two ticks, and runState snaps the final position.
	 */
	public final void moveTo(short x, short y){


		if(x == posX && y == posY){
			return;
		}
		moveX = x;
		moveY = y;
		savedSequence = attrs[7];
		savedFrameIndex = frameState[0];
		savedTick = frameState[1];
		moving = true;
		// Placement 1 during an outward move and 2 on the way home.
		placeAt((short)1 ,attrs[15]);
		stepX = (short)((homeX - moveX)/2);
		stepY = (short)((homeY - moveY)/2);
	}

	/**
	 * The step is half the current offset. Example: posX 40, home 100 gives step -30, so 70 then
	 * 100. An odd gap such as 41 gives step -29, so 70, 99, then 128, which meets the >= test and
	 * is snapped to 100.
	 */
	public final void returnHome(){

		if(posX == homeX && posY == homeY){
			return;
		}
		moveX = homeX;
		moveY = homeY;
		savedSequence = attrs[7];
		savedFrameIndex = frameState[0];
		savedTick = frameState[1];
		moving = true;
		placeAt((short)2 ,attrs[15]);
		stepX = (short)((posX - moveX)/2);
		stepY = (short)((posY - moveY)/2);

	}

	public final boolean tryAct(){
		if(actionCount < actionLimit){
			actionCount++;
			return true;
		}
		return false;
	}

	/**
	 * A negative frame is ignored; the tick always restarts at 0.
	 */
	public final void skipToFrame(int frame){
		if(frame >= 0){
			frameState[0] = (short)frame;
			frameState[1] = 0;
		}
	}

	public final void resetToIdle(){
		setMode((short)0);
		placeAt((short)0 ,this.attrs[15]);
		if(posX != homeX && posY != homeY)
			returnHome();
	}

	/**
	 * Five flags, so id must be 0..4; saveState writes all five.
	 */
	private boolean markedFlags[] = new boolean[4 + 1];
	/**
	 * Only sets the flag; unuse is not read.
	 */
	public final void markFlag(short id , boolean unuse){
		markedFlags[id] = true;
	}

	public final boolean isMarked(short id ){
		return markedFlags[id];
	}


	/**
	 * -1 means no branch. setBranch rejects values above 4 but accepts any lower value.
	 */
	private short branch = -1;
	public final void setBranch(short branch){
		if(branch > 4) return;
		this.branch = branch;
	}
	public final short getBranch() {
		return this.branch;
	}


	private short branchProgress [][]  = new short[5][2];

	/**
	 * Needs a branch of 0 or more. exp true returns the progress toward the next level, false the
	 * branch level.
	 */
	public final short getBranchValue(boolean exp ) {

		if(exp)
			return   branchProgress[branch][0]; 
		else
			return   branchProgress[branch][1];
	}
	/**
	 * Returns the level of branch c; lvl is not read.
	 */
	public final short getBranchLevel(int c,boolean lvl ) {

		return  branchProgress[c][1];

	}
	/**
	 * Exp needed to leave branch levels 0, 1 and 2; addBranchExp stops at level 3 before the index
	 * could pass 2.
	 */
	public static int branchThresholds[] = new int[]{20,30,30};
	public boolean leveledUp;
	/**
	 * Example: level 0 with 15 exp plus 7 gives 22, which meets 20. The level becomes 1, exp
	 * resets to 0, and every skill whose property 9 equals the branch and whose property 14 equals
	 * the new level + 1 is learned. leveledUp and the tip reset let the UI announce it.
	 */
	public final void addBranchExp(short val , boolean exp) {
		if(branchProgress[branch][1] >= 3){
			return;
		}
		branchProgress[branch][0] += val; 
		if(branchProgress[branch][0] >= branchThresholds[branchProgress[branch][1]]){
			if(branchProgress[branch][1] <5-1){


				leveledUp = true;
				BattleUi.resetTipState();

				branchProgress[branch][1]++;
				branchProgress[branch][0] = 0;
				new Skill(0);
				if(Skill.getCount() > 0){
					for (int i = 0; i < Skill.getCount(); i++) {								
						Skill s = new Skill(i);
						if(s.getProperty(9, 0) == branch && s.getProperty(14, 0) == branchProgress[branch][1] + 1 ){
							learnSkill(s);
						}
					}

				}



			}
			else{
				branchProgress[branch][0] = (short)branchThresholds[branchProgress[branch][1]];
			}
		}
	}

	/**
	 * skills becomes null, so addSkill and learnSkill will allocate 4 fresh slots.
	 */
	public final void resetBranches() {
		// Clears every branch level and flag and leaves the hero with no branch.
		branchProgress  = new short[5][2];
		markedFlags = new boolean[4 + 1];
		branch = -1;
		skills = null;
	}

	/**
	 * primaryType and secondaryType are set by takeAction, change damage in attackTarget and
	 * choose the status icons in draw.
	 */
	public short growthIndex = -1, primaryType, primaryValue, secondaryType,secondaryValue;

	/**
	 * Field order here must match loadState exactly: the parent's data, six bonuses, the skills
	 * flag and entries, the weapon, the accessories, actionLimit, five marked flags, branch, then
	 * 5x2 branch progress.
	 */
	public final void saveState(DataOutputStream ds) throws IOException {
		super.saveState(ds);
		
		ds.writeInt(this.mpBonus);
		ds.writeInt(this.hpBonus);
		ds.writeInt(this.attackBonus);
		ds.writeInt(this.defenseBonus);
		ds.writeInt(this.luckBonus);
		ds.writeInt(this.agilityBonus);
		
		// The boolean separates a null skills array from an empty one, so loadState can restore null. An
		// empty slot is written as a single -1 with no exp or flags after it.
		if(this.skills == null){
			ds.writeBoolean(false);
		}
		else{
			ds.writeBoolean(true);
			
			ds.writeShort(this.skills.length);
			for (int i = 0; i < this.skills.length; i++) {
				if(this.skills[i] == null)
					ds.writeShort(-1);
				else{
					ds.writeShort((short)this.skills[i].getSkillIndex());
					ds.writeShort(this.skills[i].getExp());
					ds.writeBoolean(this.skills[i].getLearned());
					ds.writeBoolean(this.skills[i].getActive());
					
				}
					
			}
		}
		
		
		// A null weapon is stored as -1; loadState reads -1 back as null.
		if(this.weapon == null)
			ds.writeShort(-1);
		else
			ds.writeShort((short)this.weapon.getSkillIndex());
		
		
		
		// Accessories are stored by item id; loadState rebuilds them with Equipment.fromIndex.
		ds.writeShort((short)this.accessories.length);
		for (int i = 0; i < this.accessories.length; i++) {
			if(this.accessories[i] == null)
				ds.writeShort(-1);
			else{
				ds.writeShort((short)this.accessories[i].id);
				
			}
				
		}
		
		ds.writeByte(actionLimit);
		
		for (int i = 0; i < 5; i++)
		ds.writeBoolean(markedFlags[i]);
		
		ds.writeShort(branch);
		for (int i = 0; i < 5; i++) 
			for (int j = 0; j < 2; j++)
		ds.writeShort(branchProgress[i][j]);
		
	}
	/**
	 * Reads the fields in the same order saveState writes them, starting with the parent's data.
	 * recalcStats is not called here.
	 */
	public final void loadState(DataInputStream ds) throws IOException {
		super.loadState(ds);
		
		this.mpBonus = ds.readInt();
		this.hpBonus = ds.readInt();
		this.attackBonus = ds.readInt();
		this.defenseBonus = ds.readInt();
		this.luckBonus = ds.readInt();
		this.agilityBonus = ds.readInt();
		
		// Each entry reads a skill index and, only when it is non-negative, exp, learned and
		// active. This mirrors saveState.
		if(ds.readBoolean()){
			short length = ds.readShort();
			this.skills = new Skill[length];
			for (int i = 0; i < length; i++) {
				
				short index = ds.readShort();
				if(index < 0)
					this.skills[i] = null;
				else{
					Skill s = new Skill(index);
					s.setExp(ds.readShort());
					this.skills[i] = s;
					this.skills[i].setLearned( ds.readBoolean());
					this.skills[i].setActive( ds.readBoolean());
					
				}
					
			}
		}
		
		
		short weaponIndex  =ds.readShort();
		if(weaponIndex == -1)
			weapon = null;
		else
			weapon = new Skill(weaponIndex);
		
		
		// The saved length sets the new accessories array, so it matches whatever size was
		// written.
		short length = ds.readShort();
		this.accessories = new Equipment[length];
		for (int i = 0; i < length; i++) {
			short index = ds.readShort();
			if(index < 0)
				this.accessories[i]= null;
			else{
				Equipment eq  = Equipment.fromIndex(index);
				this.accessories[i] =eq;
			}				
		}
		
		actionLimit = ds.readByte();
		// markedFlags must have at least five entries; the field's own initializer gives exactly
		// five.
		for (int i = 0; i < 5; i++)
			markedFlags[i] = ds.readBoolean();
		
		branch  = ds.readShort();
		
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 2; j++)
			branchProgress[i][j] = ds.readShort();
		
	}
}
