package game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

import unity.Bundlet;

public final class GameCanvas3 extends Canvas implements Runnable
{
	// M3G file identifier
	private static byte[] fileSignature;
	public static Bundlet bundlet;
	public static Graphics graphics;
	private Image[] sprites;
	private int dataOffset;
	private int[] cameraRot;
	private Image[] images;
	private long startTime;
	private boolean initialized;
	private int frameCount;
	private int count2;
	private boolean aiRefitReq;
	private int checkpointId;
	private int aiCount;
	private int[] indices;
	private boolean attackPending;
	private boolean cameraActive;
	private int aiIndex;
	// Current camera mode, cycles through 0..2
	private int camMode;
	private int lapIndex;
	private int playerSkin;
	private Vehicle hud;
	private GameCanvas3 game;
	private int[] checkpointTimes;
	// Number of drawn race frames
	private int frameSpeed;
	private Random random;
	private int sampleIndex;
	private int gateCount;
	private int barrierCount;
	private short[] keyFrameData;
	private Vehicle[] aiRacers;
	// Time since the last opponent was respawned
	private int childCount;
	public byte colorIndex;
	public Vehicle scene;
	public short[] shortBuffer2;
	public int gameState;
	public short counter2;
	// Race clock in milliseconds
	public int clock;
	public int countdown3;
	public int count;
	public int delay;
	public Transform transform;
	public boolean clamped;
	public int heading2;
	public int counter;
	public int shakeTimer;
	public int boostTimer;
	public short[] shortTable;
	public Vehicle ghostCar;
	public int cameraX;
	public int cameraY;
	public byte[][] assetData;
	public int screenWidth;
	public int screenHeight;
	public boolean busy;
	public int lastMode;
	public boolean finished;
	public boolean musicOn;
	public boolean soundOn;
	public int difficulty;
	public int debugFlags;
	public int inputFlags;
	public boolean ready;
	public Vehicle carS;
	public Vehicle carT;
	public Vehicle cameraVehicle;
	public Vehicle activeButton;
	public Vehicle aiCar;
	public Vehicle carY;
	public VertexBuffer[] vertexBuffers;
	public int bufferCount;
	public int[] bufferIds;
	// Clock time until which the current message is shown
	public int adTimer;
	public int columnIndex;
	public String message;
	public int itemCount;
	public String description;
	public Vehicle leader;
	// Player's current race position
	public int bestScore;
	public Vehicle[] racers;
	public Vehicle[] opponents;
	public Vehicle[] audioHandlers;
	public Vehicle[] allVehicles;
	public int checkpointCount;
	public short[] aiSpeeds;
	public short[] aiLanes;
	public int[] aiOffsets;
	public short[] aiTargets;
	public short[] aiNodes;
	public short[] nodeData;
	public short[] nodeLinks;
	public int[] lapData;

	// Draws the 3D race scene and the HUD on top of it
	private void drawRace()
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		setViewport(0, 29, screenWidth, screenHeight - 29 - 14);

		game.carY.resetPosition();

		graphics.setClip(0, 29, screenWidth, screenHeight - 29 - 14);

		game.carY.prepareFrame();

		game.carY.applyControls();

		game.carY.collideRoad();

		game.carY.collideWalls();
		if (leader.visible)
		{
			int trackIndex = leader.trackIndex;
			if (!racers[trackIndex].retired)
			{
				Vehicle linked = racers[trackIndex].linkedVehicle;
				int x = racers[trackIndex].posX;
				int y = racers[trackIndex].posY;
				int z = racers[trackIndex].posZ;

				// Fixed point (1/256) positions converted to float
				linked.transform.setIdentity();
				// Positions are fixed point with 8 fraction bits, so multiplying by 1/256 gives
				// world units; bone 13 of the linked model offsets the attached part from the
				// racer's origin.
				float f = (x + linked.bones.positions[13][0]) * 0.00390625F;
				// The extra 152 raises the attached part by 152/256, about 0.59 units, above the
				// bone position.
				float f1 = ((y + linked.bones.positions[13][1]) + 152) * 0.00390625F;
				float f2 = (z + linked.bones.positions[13][2]) * 0.00390625F;
				linked.transform.postTranslate(f, f1, f2);
				float f3 = 1.5F;
				linked.transform.postScale(f3, f3, f3);
				linked.game.carY.renderer.render(linked.modelRef.mesh, linked.transform);
			}
		}

		// Draw order depends on the player's driving direction
		if (racers[0].reversed)
		{
			// Walks the sorted draw list front to back when reversed and back to front otherwise,
			// so the order follows the driving direction; entries marked done are skipped.
			for (int n = 0; n < 10; n++)
			{
				if (audioHandlers[n].done)
					continue;

				audioHandlers[n].updateCar();
			}

		}
		else
		{
			for (int n = 9; n > -1; n--)
			{
				if (audioHandlers[n].done)
					continue;

				audioHandlers[n].updateCar();
			}
		}

		// The player's car is drawn after all ten list entries so it stays on top of them.
		racers[0].updateCar();

		game.carY.refreshView();

		Vehicle hud = this.hud;
		hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);

		hud.beginFrame();

		// The first 4000 ms of the clock are the start countdown; the race time shown is the clock
		// minus 4000, so a clock of 5250 shows 1.25 s.
		if (hud.game.clock > 4000)
		{
			int width = hud.game.screenWidth;

			int raceTime = hud.game.clock - 4000;
			hud.game.formatTime(raceTime);

			// The time is right-aligned by the width of the widest pattern "00:00.00", not the
			// actual string, so the digits do not shift as they change.
			int timeX = width - hud.game.carS.measureText("00:00.00", 0, "00:00.00".length());
			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), timeX, 0, 0);
			hud.game.description = "";

			// Speedometer in the selected unit
			if (!hud.game.musicOn)
			{
				// Speed is scaled by 900/65536 for one unit and 559/65536 for the other; 559/900
				// is about 0.621, the km to mile ratio. A speed of 65536 shows 900 or 559.
				hud.game.description = hud.game.description + Math.abs(hud.game.racers[0].speed * 900 >> 16);
				hud.game.description = hud.game.description + hud.game.aiCar.texts[70];
			}
			else
			{
				hud.game.description = hud.game.description + Math.abs(hud.game.racers[0].speed * 559 >> 16);
				hud.game.description = hud.game.description + hud.game.aiCar.texts[71];
			}
			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), hud.game.screenWidth - 4, 27, 10);

			hud.drawLapInfo();

			// The progress bar sits above the 14 pixel bottom strip with a 4 pixel gap.
			int barY = hud.game.screenHeight - hud.game.getFrameHeight(86) - 14 - 4;
			if (hud.game.racers[0].raceMode == 1)
			{
				// The bar is revealed by narrowing the viewport to the filled fraction and drawing
				// the full sprite; at half progress over a 100 pixel frame, 50 pixels show. The
				// viewport is restored right after, so later drawing is not cut off.
				int barWidth = (int) ((float) hud.game.racers[0].progress / hud.game.racers[0].lapLength * hud.game.getFrameWidth(86));

				hud.game.drawSprite(86, 4, barY);

				hud.game.setViewport(0, 0, barWidth, hud.game.screenHeight);
				hud.game.drawSprite(82, 4, barY);

				hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);
			}
			else if (hud.game.racers[0].raceMode == 2)
			{
				int barWidth = (int) ((float) hud.game.racers[0].progress / hud.game.racers[0].trackLength * hud.game.getFrameWidth(86));

				hud.game.drawSprite(86, 4, barY);

				hud.game.setViewport(0, 0, barWidth, hud.game.screenHeight);
				hud.game.drawSprite(82, 4, barY);

				hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);
			}
			else if (hud.game.racers[0].raceMode == 0)
				// Blinking bar
				if ((hud.game.clock >> 6 & 1) == 0)
					hud.game.drawSprite(82, 4, barY);
				else
					hud.game.drawSprite(78, 4, barY);

			// With no opponents the position over the field size is drawn; otherwise the boost
			// tiers are shown instead.
			if (hud.game.leader.counter <= 0)
			{
				hud.game.description = "";
				hud.game.description = hud.game.description + hud.game.bestScore;
				hud.game.carT.drawText(hud.game.description, 0, hud.game.description.length(), 19, -3, 0);

				int totalX = hud.game.carT.measureText(hud.game.description, 0, hud.game.description.length()) + 19;
				hud.game.description = "";
				hud.game.description = hud.game.description + "/";

				hud.game.description = hud.game.description + (hud.game.leader.totalRacers + 1);
				hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), totalX, 0, 0);
			}
			else
			{
				int boost = hud.game.racers[0].boostLevel;
				// Boost thresholds split the level into tiers; above the top one the display
				// alternates each 1024 ms as bit 10 of the clock flips.
				if (boost > 74665)
				{
					if ((hud.game.clock >> 10 & 1) != 0)
						hud.drawScoreTier(68, 60, 52);
					else
						hud.drawScoreTier(72, 64, 56);
				}
				else if (boost > 44799)
					hud.drawScoreTier(68, 60, 56);
				else if (boost > 14933)
					hud.drawScoreTier(68, 64, 56);
				else
					hud.drawScoreTier(72, 64, 56);
			}
		}

		if (hud.game.racers[0].stuntCount > 0 && !hud.game.racers[0].crashed && hud.game.racers[0].speed > 0)
		{
			hud.game.carS.drawTextEx(hud.game.aiCar.texts[68], 0, hud.game.aiCar.texts[68].length(), hud.game.screenWidth - 20, hud.game.screenWidth >> 1, hud.game.screenHeight >> 1, 1, 0, -1, -1);
		}

		hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);
		if (hud.game.clock >= 4000)
		{
			// A message is shown while adTimer is ahead of the clock. With neither text nor sprite
			// to show, adTimer is set just behind the clock so the message ends on this frame.
			if (hud.game.adTimer > hud.game.clock && hud.game.gameState == 1)
			{
				if (hud.game.message != null)
				{
					hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);

					hud.game.carS.drawTextEx(hud.game.message, 0, hud.game.message.length(), hud.game.screenWidth - 16, hud.game.screenWidth >> 1, (hud.game.screenHeight >> 2) + 10, 1, 0, -1, -1);
				}
				else if (hud.game.columnIndex != -1)
				{
					hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);
					hud.game.drawSprite(hud.game.columnIndex, (hud.game.screenWidth >> 1) - 68, (hud.game.screenHeight >> 1) - 20);
				}
				else
					hud.game.adTimer = hud.game.clock - 1;
			}
			else if (hud.game.adTimer > 0)
				hud.game.clearPending();
		}
		else
		{
			// Start countdown lights
			int lightsX = hud.game.screenWidth - hud.game.getFrameWidth(34) >> 1;
			hud.game.drawSprite(34, lightsX, 0);
			if (hud.game.clock > 3000)
				hud.game.drawSprite(42, lightsX, 39);
			else if (hud.game.clock > 2000)
				hud.game.drawSprite(46, lightsX, 23);
			else if (hud.game.clock > 1000)
				hud.game.drawSprite(38, lightsX, 7);
		}

		// Debug output of the player's position
		if ((hud.game.debugFlags & 2) != 0)
		{
			// Debug values are shifted by 8 to show whole world units instead of the 1/256 fixed
			// point.
			hud.game.description = "" + (hud.game.racers[0].posX >> 8);
			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), hud.game.screenWidth - 68, hud.game.screenHeight - 68, 0);
			hud.game.description = "" + (hud.game.racers[0].posZ >> 8);

			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), hud.game.screenWidth - 68, hud.game.screenHeight - 58, 0);
			hud.game.description = "" + (hud.game.racers[0].posY >> 8);
			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), hud.game.screenWidth - 68, hud.game.screenHeight - 48, 0);
		}

		hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);

		// The bottom strip is only filled while racing and when sprite 160 is shorter than the 14
		// pixel strip.
		if (hud.game.gameState == 1 && 14 > hud.game.getFrameHeight(160))
		{
			hud.game.fillRect(0, hud.game.screenHeight - 14, hud.game.screenWidth - hud.game.getFrameWidth(98), 14, 0);
		}

		hud.game.aiCar.refresh();

		if (hud.game.gameState == 1)
			hud.game.aiCar.playSound(7, 0);

		frameSpeed++;
	}

	// Advances the race simulation by i milliseconds
	private void updateRace(int i)
	{
		if (shakeTimer > 0)
		{
			shakeTimer -= i;
			if (shakeTimer < 0)
				shakeTimer = 0;
		}
		if (boostTimer > 0)
		{
			// Slow motion: the rest of the step runs at a third of the time
			i /= 3;
			boostTimer -= i;
			if (boostTimer < 0)
			{
				boostTimer = 0;
			}
			updateCamera();
		}
		if (gameState == 1 && (debugFlags & 8) == 0)
		{
			clock += i;
			// Integer division reaches 0 once the clock passes 4000 ms, so countdown3 only grows
			// after the start.
			if ((5000 - clock) / 1000 <= 0)
				countdown3 += i;
		}
		// Camera switch request
		if ((delay & 0x10000) == 65536)
		{
			camMode++;
			if (camMode >= 3)
				camMode = 0;
			updateCamera();
			delay &= 0xfffeffff;
		}

		// A zero step is skipped whole, which also keeps 65536 / i from dividing by zero.
		if (i != 0)
		{
			// The reciprocal of the step in 16.16 fixed point is passed on; with i = 16 it is
			// 4096.
			int reversalDenom = 65536 / i;
			// Insertion sort of the draw list by sort key
			for (int n = 1; n < 10; n++)
			{
				int key = audioHandlers[n].sortKey;
				Vehicle current = audioHandlers[n];
				int k = n;
				while (audioHandlers[k - 1].sortKey > key)
				{
					audioHandlers[k] = audioHandlers[k - 1];
					k--;
					if (k <= 0)
						break;
				}
				audioHandlers[k] = current;
			}

			for (int n = 0; n < 10; n++)
				allVehicles[n].stepPhysics(i);

			// Before the start all list entries are held still, with speed, velocity and effect
			// timers set to zero.
			if (clock >= 4000)
				for (int n = 0; n < 10; n++)
					allVehicles[n].updateAi(i, reversalDenom);
			else
				for (int n = 0; n < 10; n++)
				{
					audioHandlers[n].speed = 0;
					audioHandlers[n].velX = 0;
					audioHandlers[n].velZ = 0;
					audioHandlers[n].smokeTimer = 0;
					audioHandlers[n].skidTimer = 0;
					audioHandlers[n].offRoad = 0;
					audioHandlers[n].sparkTimer = 0;
				}

			// Collisions between nearby vehicles
			for (int n = 0; n < 10; n++)
			{
				// Only pairs closer than 1500 on both axes are tested, and vehicles with a
				// lifetime above 2000 take no part; each pair is handled once, as k starts at n +
				// 1.
				if (audioHandlers[n].retired || audioHandlers[n].lifetime > 2000)
					continue;
				for (int k = n + 1; k < 10; k++)
				{
					if (audioHandlers[k].retired || audioHandlers[k].lifetime > 2000)
						continue;
					if (Math.abs(audioHandlers[n].posX - audioHandlers[k].posX) < 1500 && Math.abs(audioHandlers[n].posZ - audioHandlers[k].posZ) < 1500)
						audioHandlers[n].collide(audioHandlers[k], i, reversalDenom);
				}

			}

			if (!game.leader.inactive)
			{
				if (clock >= 6000)
				{
					// childCount runs from the 6000 ms mark; at most one retired opponent returns
					// each second, and the counter is only reset on a respawn.
					childCount += i;
					// Respawn one retired opponent behind the player
					if (game.leader.counter > 0 && childCount > 1000)
					{
						for (int n = 0; n < game.leader.counter; n++)
						{
							if (!opponents[n].retired)
								continue;
							opponents[n].retired = false;
							opponents[n].lane = racers[0].lane;
							opponents[n].boostLevel = 0;
							// Respawned opponents start two segments behind the player, clamped at
							// segment 0. Track data holds 5 shorts per segment: x, z and heading
							// come first.
							int segment = racers[0].segmentIndex - 2;
							opponents[n].phase = 0;
							if (segment < 0)
								segment = 0;
							// The launch speed is the player's speed plus 3000, but at least a
							// quarter of maxScale.
							int startSpeed = racers[0].speed + 3000;
							if (startSpeed < opponents[n].maxScale >> 2)
								startSpeed = opponents[n].maxScale >> 2;
							// The heading is a 24-bit angle; adding 4194304, a quarter of 2^24,
							// turns it 90 degrees before the wrap.
							opponents[n].heading = (opponents[n].trackData[segment * 5 + 2] << 8) + 4194304 & 0xffffff;
							opponents[n].pinned = false;
							opponents[n].reversed = false;
							opponents[n].posZ = opponents[n].trackData[segment * 5 + 1] << 4;
							opponents[n].posX = opponents[n].trackData[segment * 5] << 4;
							opponents[n].segmentIndex = segment;
							opponents[n].setSegment(segment);
							opponents[n].lifetime = 2000;
							opponents[n].slideTime = 0;
							opponents[n].velX = -sineInterp(opponents[n].heading >> 8) * startSpeed >> 14;
							opponents[n].velZ = -lookupOffset(opponents[n].heading >> 8) * startSpeed >> 14;
							opponents[n].speed = 0;
							opponents[n].crashed = false;
							opponents[n].counter = 0;
							opponents[n].currentScale = opponents[n].maxScale;
							opponents[n].wallHits = 0;
							opponents[n].steerValue = 0;
							opponents[n].boostLevel = 0;
							childCount = 0;
							break;
						}

					}
					for (int n = 0; n < game.leader.counter; n++)
						if (!opponents[n].retired && (opponents[n].lifetime > 14000 || opponents[n].startCount > 4) && opponents[n].slideTime > 1000)
							opponents[n].retired = true;

				}
				if (game.leader.roadIndex != -1)
					for (int n = 0; n < 3; n++)
					{
						Vehicle traffic = aiRacers[n];
						// Place traffic on a random segment ahead of the camera
						if (racers[0].counter > 2000 && (traffic.lifetime > 2000 || traffic.retired))
						{
							traffic.retired = true;
							traffic.counter = 0;
							traffic.velX = 0;
							traffic.velZ = 0;
							traffic.initFromData(keyFrameData, sampleIndex, barrierCount);
							traffic.pinned = false;
							traffic.reversed = false;
							// The shift by 16 before abs keeps the value nonnegative even for
							// Integer.MIN_VALUE from nextInt.
							int segment = Math.abs(random.nextInt() >> 16) % traffic.segmentCount;
							int base = segment * 5;
							int dx = racers[0].posX - (traffic.trackData[base] << 4);
							int dz = racers[0].posZ - (traffic.trackData[base + 1] << 4);
							int dist = Math.abs(dx) + Math.abs(dz);
							// A spawn point must be between 20000 and 51000 away in Manhattan
							// distance and ahead of the camera, where the dot product with the
							// camera direction is positive.
							if (dist > 20000 && dist < 51000)
							{
								int dirX = -sineInterp(heading2 >> 8);
								int dirZ = -lookupOffset(heading2 >> 8);
								int spawnX = traffic.trackData[base] << 4;
								int spawnZ = traffic.trackData[base + 1] << 4;
								if ((spawnX - cameraX) * dirX + (spawnZ - cameraY) * dirZ > 0)
								{
									int k;
									for (k = 0; k < 10; k++)
									{
										Vehicle other = audioHandlers[k];
										if (!other.retired && other.groupId != traffic.groupId)
										{
											int ox = other.posX - spawnX;
											int oz = other.posZ - spawnZ;
											// Another vehicle of a different group within 1000
											// units (squared distance 1000000) blocks the spawn.
											if (ox * ox + oz * oz < 1000000)
												break;
										}
									}

									// No other vehicle too close to the spawn point
									if (k == 10)
									{
										traffic.retired = false;
										traffic.phase = 0;
										traffic.lane = 0;
										int scale = traffic.maxScale;
										if (traffic.reversed)
											traffic.heading = (-traffic.trackData[base + 2] << 8) - 4194304 & 0xffffff;
										else
											traffic.heading = (traffic.trackData[base + 2] << 8) + 4194304 & 0xffffff;
										traffic.posX = spawnX;
										traffic.posZ = spawnZ;
										traffic.lane = racers[0].lane;
										traffic.segmentIndex = segment;
										traffic.setSegment(segment);
										traffic.lifetime = 0;
										traffic.slideTime = 0;
										traffic.velX = -sineInterp(traffic.heading >> 8) * scale >> 14;
										traffic.velZ = -lookupOffset(traffic.heading >> 8) * scale >> 14;
										traffic.yawRate = 0;
										traffic.speed = 0;
										traffic.crashed = false;
										traffic.counter = 0;
										traffic.currentScale = traffic.maxScale;
										traffic.stepPhysics(i);
										traffic.boostLevel = 0;
										traffic.collisionCount = 0;
										traffic.wallHits = 0;
										// The spawned car's own track data is kept in savedData
										// before the shared table is loaded over it.
										traffic.savedData = traffic.trackData;
										traffic.initFromData(shortTable, lapIndex, gateCount);
									}
								}
							}
						}
						else if (traffic.lifetime <= 2000)
						{
							// Remove traffic left behind the camera
							int dx = racers[0].posX - traffic.posX;
							int dz = racers[0].posZ - traffic.posZ;
							// Traffic more than 2000 away and behind the camera is retired, with
							// lifetime set past 2000 so the next pass may respawn it.
							if (Math.abs(dx) + Math.abs(dz) > 2000 && dx * -sineInterp(heading2 >> 8) + dz * -lookupOffset(heading2 >> 8) > 0)
							{
								traffic.lifetime = 2001;
								traffic.retired = true;
								traffic.counter = 0;
								traffic.velX = 0;
								traffic.velZ = 0;
							}
						}
						else
						{
							traffic.retired = true;
							traffic.counter = 0;
							traffic.velX = 0;
							traffic.velZ = 0;
						}
					}

			}

			for (int n = 0; n < 10; n++)
			{
				allVehicles[n].update(i, reversalDenom);
			}

		}

		if (gameState == 1)
		{
			// Player stuck next to a slow opponent
			int free = 1;
			// While the player and a nearby opponent are both below 6000, penaltyTimer grows. Once
			// free, a timer between 1000 and 4000 keeps running; otherwise it resets, showing the
			// release text if it had passed 1000.
			if (Math.abs(racers[0].speed) < 6000)
			{
				for (int n = 0; n < game.leader.counter; n++)
				{
					if (!opponents[n].retired && opponents[n].aheadDist < 2500 && Math.abs(opponents[n].speed) < 6000)
					{
						free = 0;
						racers[0].penaltyTimer += i;
						break;
					}
				}

			}
			if (racers[0].penaltyTimer > 0)
			{
				if (free != 0)
					if (racers[0].penaltyTimer > 1000 && racers[0].penaltyTimer < 4000)
					{
						racers[0].penaltyTimer += i;
					}
					else
					{
						if (racers[0].penaltyTimer > 1000)
						{
							game.setMessage(game.aiCar.texts[186], false);
						}
						racers[0].penaltyTimer = 0;
					}
				if (racers[0].penaltyTimer > 1000)
				{
					// Shows the seconds left before 5000 ms, counting up to 5; past 5000 all
					// opponents go to phase 4 and state 5 begins.
					game.setMessage(game.aiCar.texts[187] + " " + ((5000 - racers[0].penaltyTimer) / 1000 + 1), false);
					if (racers[0].penaltyTimer > 5000)
					{
						for (int n = 0; n < game.leader.counter; n++)
							opponents[n].phase = 4;

						setState(5);
					}
				}
			}
		}
		else if (gameState == 4 || gameState == 5)
		{
			// In end states, velocities lose 5% per step, however long the step.
			racers[0].velX = (int) (racers[0].velX * 0.95F);

			racers[0].velZ = (int) (racers[0].velZ * 0.95F);

			if (gameState == 5)
			{
				int wheel = game.random.nextInt() & 1;
				Vehicle car = racers[0];
				// Masking with 0x4000 gives 0 or 16384, so jitter is exactly -8192 or +8192.
				int jitterX = (car.game.random.nextInt() & 0x4000) - 8192;
				int jitterY = (car.game.random.nextInt() & 0x4000) - 8192;
				car.applyImpulse(0, 250, 2000, car.posX + (car.wheels[wheel].offsetX + jitterX >> 8) >> 1, car.posZ - (car.wheels[wheel].offsetY + jitterY >> 8) >> 1, (car.wheels[wheel].offsetZ >> 8) + 15);
			}
			for (int n = 0; n < game.leader.counter; n++)
			{
				opponents[n].velX = (int) (opponents[n].velX * 0.95F);
				opponents[n].velZ = (int) (opponents[n].velZ * 0.95F);
			}

		}

		updateTarget(i);
		updateCameraMotion(i);

		updateVisibility();
		if (gameState == 1)
		{
			// Player's race position
			int position = 1;
			// Racers that have not started, with negative startCount, always count as ahead of the
			// player; the others count only when ahead in raceOrder.
			for (int n = 1; n < game.leader.totalRacers + 1; n++)
				if (racers[n].startCount >= 0)
				{
					if (racers[n].startCount == 0 && racers[0].raceOrder < racers[n].raceOrder)
						position++;
				}
				else
					position++;

			bestScore = position;
			if (racers[0].finishTime > 0)
				startRace();

		}
	}

	static
	{
		fileSignature = new byte[]
		{(byte) 0xab, (byte) 'J', (byte) 'S', (byte) 'R', (byte) '1', (byte) '8', (byte) '4', (byte) 0xbb, (byte) '\r', (byte) '\n', (byte) 0x1a, (byte) '\n'};
	}
}
