/*
 * Picks and scores the computer opponent's moves on the game's active reel. chooseMove(true)
 * gathers the open cells, then each call draws one at random and removes it, drawing again with a
 * per-kind percentage from weight when the cell is occupied, and sets the think time, push side
 * and push type. evaluateMove decides from a push's resulting height and a random chance whether
 * to accept, and setMode feeds it only while active. score computes the points, places the
 * floating label, and tick animates that label before switching to the result state. The static
 * game must be assigned before any of these run.
 */
package game;

public final class MoveChooser{
	/**
	 * Shared by every instance; the reel, cursor and state changes all go through it.
	 */
	public static RandomSource game;
	public int resultState, labelX, labelY;
	public boolean sliding, showingScore, cautious;
	public int maxFailures;
	public boolean enabled = true;
	public int difficulty, totalScore, lastPoints, col, row;
	public boolean active;
	public int thinkTime, thinkTimer, pushSide, pendingMove, mode, Left, Right, cycles;
	public int[] weight;
	public int moveType;
	public boolean wasPlaced;
	public int moveCount, turn;
	/*[0] Col/[1] Row*/public int[][] candidates;
	public int candidatesPointer, failures;
	public boolean gaveUp;
	public int labelTimer, labelStep;
	/*The player's round*/public int roundScore, tries, maxTries, streak, moveTotal, bonus, skill, amount, scroll, current, total;
	public boolean automated, ready, blocked;

	public void setAutomated(boolean automated){
		this.automated = automated;
		// setMode does nothing while active is false, so this also turns mode changes on or off.
		active = automated;
	}

	public void setWeight(int index, int value){
		// Indexes are one-based, matching rollChance(kind - 1): setWeight(1, 30) sets the chance
		// used for cells of kind 1.
		weight[index - 1] = value;
	}

	public int chooseMove(boolean reset){
		enabled = GameBase.simpleMode;
		if(reset){
			gaveUp = false;
			failures = 0;
			collectCandidates(false);
			wasPlaced = false;
			if(candidatesPointer == 0){ /*All are occupied*/
				collectCandidates(true);
			}
		}
		if(candidatesPointer > 0){
			// The drawn entry is replaced by the last one and the count drops, so each cell can be
			// drawn only once per collection.
			int pick = RandomSource.randomInt(candidatesPointer);
			col = candidates[0][pick];
			row = candidates[1][pick];
			candidates[0][pick] = candidates[0][candidatesPointer - 1];
			candidates[1][pick] = candidates[1][candidatesPointer - 1];
			candidatesPointer--;
			int kind = game.activeReel.slots[col].cells[row].kind;
			boolean reroll = false;
			if(kind != 0){
				reroll = rollChance(kind - 1);
			}
			// An occupied cell is discarded with its kind's weight as the chance; the loop stops
			// when a draw passes or the list runs out, and then the last cell drawn is kept even
			// if it failed.
			while(reroll && candidatesPointer > 0){
				reroll = false;
				int next = RandomSource.randomInt(candidatesPointer);
				col = candidates[0][next];
				row = candidates[1][next];
				candidates[0][next] = candidates[0][candidatesPointer - 1];
				candidates[1][next] = candidates[1][candidatesPointer - 1];
				candidatesPointer--;
				int nextKind = game.activeReel.slots[col].cells[row].kind;
				if(nextKind != 0){
					reroll = rollChance(nextKind - 1);
				}
			}
		}
		// Integer arithmetic: with the cursor on the chosen column the time is 2 + 162 / 54 = 5;
		// at a distance of 18 it is 2 + 108 / 54 = 4.
		thinkTimer = thinkTime = 2 + 3 * (54 - Math.abs(col - game.columnCount)) / 54;
		// computeSideOrder gives push type 3 (side 1) only in demo mode and types 1 and 2 (side 0)
		// only outside it, so the side is the one the mode can take.
		int side =  (GameView.isDemoMode() ? 1 : 0);
		pushSide = side;
		sliding = false;
		if(pushSide == 0){
			moveType = 1;
			// Outside demo mode the push type is 1 or 2 with even odds.
			if(RandomSource.randomInt(2) == 0){
				moveType = 2;
			}
		}else{
			moveType = 3;
		}
		// Reaching maxTries failures puts the chooser in mode 8 and marks it as given up;
		// otherwise it starts in mode 0.
		if(failures >= maxTries){
			setMode(8);
			gaveUp = true;
		}else{
			setMode(0);
		}
		/*Column in the low byte, row above it*/
		return col | (row << 8);
	}
	
	/**
	 * Scans columns 0 to size - 3 with 3 slots each, so the candidate arrays must hold up to 3 *
	 * (size - 2) entries; fallback is passed through to isOpen.
	 */
	private void collectCandidates(boolean fallback){
		candidatesPointer = 0;
		int limit = game.activeReel.size - 2;
		for(int column = 0; column < limit;){
			for(int slot = 0; slot < 3;){
				if(game.activeReel.isOpen(column, slot, fallback)){ /*Slot Free*/
					candidates[0][candidatesPointer] = column;
					candidates[1][candidatesPointer] = slot;
					candidatesPointer++;
				}
				slot++;
			}
			column++;
		}
	}

	/**
	 * Returns 3 to accept or 7 otherwise; a height of 27 or more counts as high. Until turn
	 * reaches cycles a low result is always accepted; after that a high result is accepted only
	 * when chance is below Left, marking it cautious, and a low one only when chance is above
	 * Right. With no candidates left it accepts at once.
	 */
	private int evaluateMove(int height, int chance){
		if(candidatesPointer > 0){
			int high = height >= 27 ? 1 : 0;
			cautious = false;
			if(cycles <= turn){
				if(high != 0){
					if(chance < Left){
						cautious = true;
						return 3;
					}
				}else{
					if(chance > Right){
						turn++;
						return 3;
					}
				}
			}else if(high == 0){
				turn++;
				return 3;
			}
			return 7;
		}
		turn++;
		return 3;
	}

	public void tick(boolean finish){
		// From 12 the label rises 4 pixels at timer values 8, 4 and 0, 12 pixels in all; at -1 it
		// either just hides (finish) or moves the game to resultState.
		labelTimer--;
		if(labelTimer >= 0){
			labelStep--;
			if(labelStep < 0){
				labelStep = 3;
				labelY -= 4;
				return;
			}
		}else{
			if(finish){
				showingScore = false;
				return;
			}
			game.changeState(resultState);
		}
	}
	
	public boolean tryMove(int position, int chance){
		// The height testPush reports for this push is what evaluateMove judges.
		if(evaluateMove(game.activeReel.testPush(pushSide, col, row, position), chance) == 3){
			setMode(0);
			return true;
		}
		return false;
	}
	
	public void setMode(int newMode){
		if(active){
			mode = newMode;
			// Mode 2 clears pendingMove; mode 1 is replaced at once by the evaluation of cursorX,
			// which yields 3 or 7, so the recursion stops after one step.
			if(newMode == 2){
				pendingMove = -1;
				return;
			}
			if(newMode == 1){
				int chance = RandomSource.randomInt(100);
				setMode(evaluateMove(game.cursorX, chance));
			}
		}
	}

	private boolean rollChance(int index){
		// A weight of 0 never triggers and 100 always does, provided randomInt(100) stays between
		// 0 and 99.
		if(RandomSource.randomInt(100) < weight[index]){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 16 or 15 for the shorter way around the reel: with size 10, cursor 7 and col 2 both
	 * ways are 5, and the tie gives 16. Returns -1 when col is already under the cursor.
	 */
	public int findDirection(){
		int cursor = game.columnCount;
		if(col < cursor){
			if(cursor - col <= game.activeReel.size - cursor + col){
				return 16;
			}else{
				return 15;
			}
		}else if(col > cursor){
			if(col - cursor <= game.activeReel.size - col + cursor){
				return 15;
			}else{
				return 16;
			}
		}
		return -1;
	}
	
	public void score(int column, int slot, boolean finished){
		int multiplier;
		int divisor;
		RankingData tower = game.activeReel;
		// Reel kind 1 halves the base points, kind 2 doubles them and other kinds leave them
		// unchanged.
		switch(tower.kind){
			case 1:
				multiplier = 50;
				divisor = 100;
			break;
			case 2:
				multiplier = 200;
				divisor = 100;
			break;
			default:
				multiplier = 1;
				divisor = 1;
			break;
		}
		if(!finished){
			int factor = 1;
			if(slot != 1){
				if(tower.slots[column].kind != 1){
					if(tower.slots[column].kind == 2){
						factor = 2;
					}
				}else{
					factor = 3;
				}
			}
			// With a doubling reel, factor 3, column 4 and posX 1: 1200 + 25 + 200 = 1425 points.
			lastPoints = (multiplier * factor * 200) / divisor + (column + 1) * 5 + game.activeReel.posX * 200;
			roundScore += lastPoints;
			resultState = 8;
			if(GameBase.simpleMode){
				resultState = 15;
			}
		}else{
			// A finished reel counts size levels, or size + 1 when its top slot has kind 3; a
			// halving reel of size 18 gives 50 * 20 * 18 / 100 = 180. The reel's kind is then
			// reset to 0.
			int top = tower.size - 1;
			int levels;
			if(tower.slots[top].kind != 3){
				levels = top + 1;
			}else{
				levels = top + 2;
			}
			lastPoints = multiplier * 20 * levels / divisor;
			roundScore += lastPoints;
			resultState = 9;
			tower.kind = 0;
		}
		RankingData label = tower.scoreLabel;
		labelX = label.posX;
		char[] digits = Integer.toString(lastPoints).toCharArray();
		int halfWidth = ((GameBase)game).getFont().charsWidth(digits, digits.length) >> 1;
		// A label closer to the left edge than half the text's width is shifted right by that half
		// width.
		labelX = (labelX < halfWidth) ? labelX + halfWidth : labelX;
		labelY = label.posY;
		labelTimer = 12;
		labelStep = 3;
		// State 17 shows the label, and tick moves the game on to resultState once the label's
		// timer runs out.
		game.changeState(17);
	}
}
