/*
 * Runs a computer-driven racer on lane 0 or 2. Its sprite sheet and box, frame and animation
 * tables come from one resource into static arrays shared by every instance, so loadImages must
 * run before drawing and unloadImages frees them. Each update may raise speed at random (capped at
 * 7), stops it once Player2.goalReached is set, may start a jump before a hurdle in its lane,
 * moves, advances the animation, then checks hurdle hits. status holds the shown animation and
 * nextStatus the requested one; setState applies a status and sets worldY for the lane, and
 * goalReached tells Player2 this racer has finished.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends MapObject {

	/**
	 * 敌人图片数组
	 */
	private static Image[] images = new Image[1];

	/**
	 * 碰撞盒信息
	 */
	private static short[][] boxData = new short[1][];

	/**
	 * 帧信息
	 */
	private static short[][][] frameData = new short[1][][];

	/**
	 * 动作信息
	 */
	private static byte[][][] frameIndices = new byte[1][][];

	/**
	 * 场景滚动实例
	 */
	private Ground camera = new Ground();

	/**
	 * Lane kind: 0 and 2 choose the ground and jump heights in setState, and hurdles whose
	 * actorKind equals it are the only ones that can make this racer jump.
	 */
	private int kind;
	/**
	 * Upper limit applied on every update, after the random speed gains.
	 */
	private static  int maxSpeed = 7;
	/**
	 * Set when this racer passes finishX; Player2.update reads it to stop the player.
	 */
	static boolean goalReached;
	/**
	 * 初始化
	 */
	final void reset(int levelIndex, int y, int kind) {

		this.kind = kind;
		this.alive = true;
		this.width = 26;
		this.height = 18;
		type = 0;
		frame = 0;
		speed = 0;
		camera.cameraX = 0;
		this.worldX = 20;
		this.worldY = y;
		goalReached = false;
		// status itself is not set here; the first updateFrame finds it differs from nextStatus 1
		// and calls setState, which places worldY for the lane.
		nextStatus = 1;
	}

	/**
	 * 敌人图片数据解析
	 */
	final short getFrameValue(int offset) {

		// Each row of frameIndices[type] belongs to one animation; offset picks the row and the
		// current frame picks the entry.
		return frameIndices[type][offset][frame];
	}

	final short[] getFrameParts(int frame) {

		// Frame numbers start at 1, so frame 1 reads entry 0.
		return frameData[type][frame - 1];
	}

	final short[] getPartData(int area) {

		short[] result = new short[4];
		// The sign of area is dropped and each box takes four shorts, so area 3 or -3 reads
		// boxData[type][8..11].
		int flag = Math.abs(area) - 1;
		for (int i = 0; i < result.length; i++) {
			result[i] = boxData[type][(flag << 2) + i];
		}
		return result;
	}

	final Image getImage() {

		return images[type];
	}

	final int getAnimIndex(int animType) {

		// Only statuses 0 to 3 have animation rows; any other value maps to -1.
		if (animType == 0) {
			return 0;
		} else if (animType == 1) {
			return 1;
		} else if (animType == 2) {
			return 2;
		} else if (animType == 3) {
			return 3;
		} else {
			return -1;
		}
	}

	/**
	 * 获取相应的最后幀索引
	 */
	public final int getLastFrame() {

		// Index of the last frame in the current status's row: a row of 6 entries gives 5.
		return frameIndices[type][getAnimIndex(status)].length - 1;
	}

	/**
	 * 绘制Actor
	 */
	final void drawSprite(Graphics g) {
		// Painting errors are printed and dropped, so drawing carries on for the next frame.
		try {
			paintObject(g);
		} catch (Exception ex) {
			System.out.println("ex ==" + ex);
		}
	}

	/**
	 * 加载敌人图片数据
	 */
	static void loadImages(int levelIndex) {

		// 判断角色图片是否为空
		if (images[0] == null) {
			images[0] = RaceCanvas.loadImage("enemy/e" + 0);
			int typeIndex = 0;
			try {
				// The resource holds, in this order, the box array, the frame matrix and the
				// animation matrix, and the reads below must follow that order.
				DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/enemy/" + typeIndex + ".mf"));
				boxData[typeIndex] = readShortArray(dis);
				frameData[typeIndex] = readShortMatrix(dis);
				frameIndices[typeIndex] = readByteMatrix(dis);
				dis.close();
				System.gc();
			} catch (Exception e) {
				System.out.println("readActorImgData ex = " + e);
			}
		}
	}

	/**
	 * 释放角色图片数据
	 */
	static void unloadImages() {

		// Clears the single type slot 0, so the next loadImages call reads everything again.
		for (int i = 0; i <= 0; i++) {
			int typeIndex = 0;
			images[typeIndex] = null;
			boxData[typeIndex] = null;
			frameData[typeIndex] = null;
			frameIndices[typeIndex] = null;
		}
	}

	/**
	 * 读short[]数据
	 */
	private static short[] readShortArray(DataInputStream dis) throws IOException {

		// Layout: a short count, then that many shorts.
		short[] result = new short[dis.readShort()];
		for (int i = 0; i < result.length; i++) {
			result[i] = dis.readShort();
		}
		return result;
	}

	/**
	 * 读 short[][]数据
	 */
	private static short[][] readShortMatrix(DataInputStream dis) throws IOException {

		// Layout: a signed byte row count (at most 127 rows), then for each row a short length and
		// that many shorts.
		short[][] result = new short[dis.readByte()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = new short[dis.readShort()];
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = dis.readShort();
			}
		}
		return result;
	}

	/**
	 * 读byte[][]数据
	 */
	private static byte[][] readByteMatrix(DataInputStream dis) throws IOException {

		// Layout: a byte row count, then for each row a byte length and that many bytes.
		byte[][] result = new byte[dis.readByte()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = new byte[dis.readByte()];
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = dis.readByte();
			}
		}
		return result;
	}

	/**
	 * 状态转换
	 */
	private void setState(byte state) {

		// Applies a status at once and restarts its animation; on the ground kind 0 stands at 227
		// and kind 2 at 293, and a jump (status 2) lifts each by 25.
		status = state;
		frame = 0;
		switch (status) {
			case 0:
				if (kind == 0) {
					this.worldY = 227;
				} else if (kind == 2) {
					this.worldY = 293;
				}
				// Status 0 turns straight into status 1, so this racer never stays idle:
				// setState(0) ends with status 1 and nextStatus 1.
				setState((byte) 1);
				nextStatus = 1;
				for (int i = 0; i < RaceCanvas.loadImages.length; i++) {
					RaceCanvas.loadImages[i] = null;
				}
				break;
			case 1:
				if (kind == 0) {
					this.worldY = 227;
				} else if (kind == 2) {
					this.worldY = 293;
				}

				break;
			case 2:
				if (kind == 0) {
					this.worldY = 202;
				} else if (kind == 2) {
					this.worldY = 268;
				}
				break;
			case 3:
				if (kind == 0) {
					this.worldY = 227;
				} else if (kind == 2) {
					this.worldY = 293;
				}

				break;
		}
	}

	/**
	 * 移动处理
	 */
	public final void move() {

		// Both branches add speed, and together they cover every worldX (at or past finishX - 240,
		// or at least 240 before finishX), so the racer always moves by speed.
		if (worldX >= camera.finishX - 240) {
			worldX += speed;
		} else {
			if (worldX + 240 <= camera.finishX) {
				worldX += speed;
			}
		}
	}

	/**
	 * 幀更新
	 */
	final void updateFrame() {

		if (frame < getLastFrame()) {
			tickFrame();
		} else {
			if (status == 2) {
				if (speed != 0) {
					setState((byte) 1);
					nextStatus = 1;
				} else {
					// setState(0) leaves status at 1 while nextStatus becomes 0, so the check
					// below calls setState(0) again, which again ends in status 1.
					setState((byte) 0);
					nextStatus = 0;
				}
			}
			if (status == 3) {
				setState((byte) 0);
				nextStatus = 0;
			}
			frame = 0;
		}
		if (status != nextStatus) {
			setState(nextStatus);
		}
	}

	/**
	 * 更新
	 */
	public final void update() {
		
		// Past the finish the speed is set to 8, but the cap below cuts it to 7 on the same
		// update.
		if (worldX > camera.finishX) {
			nextStatus = 1;
			speed = 8;
			goalReached = true;
		}
		
		if (RandomUtil.randomInRange(0, 8) == 0) {
			speed += 1;
		} 
		
		// After the player finishes, this resets speed to 0 on every update, overriding the random
		// gain above.
		if(Player2.goalReached){
			speed = 0;
			nextStatus = 0;
		}
		
		if (speed >= maxSpeed) {
			speed = maxSpeed;
		}

		// 遇到前方障碍时随机起跳
		for (int i = 0; i < RaceCanvas.hurdles.length; i++) {
			if (RaceCanvas.hurdles[i].alive) {
				if (kind == RaceCanvas.hurdles[i].actorKind) {
					if (status == 1) {
						// 快要碰到障碍
						if (RaceCanvas.hurdles[i].type != 1 && RaceCanvas.hurdles[i].type != 0) {
							int hurdleX = RaceCanvas.hurdles[i].worldX;
							int selfX = worldX;
							// Only hurdles of types other than 0 and 1 count, and only while
							// worldX is less than 60 before them: a hurdle at 1000 gives a chance
							// to jump for worldX 941 to 999.
							if (selfX > hurdleX - 60 && selfX < hurdleX) {
								// 跳过去
								if (RandomUtil.randomInRange(0, 3) == 0) {
									setState((byte) 2);
									nextStatus = 2;
								}
							}
						}
					}
				}
			}
		}

		// 角色更新
		move();

		// 帧更新
		updateFrame();

		// 与障碍碰撞
		for (int i = 0; i < RaceCanvas.hurdles.length; i++) {
			if (RaceCanvas.hurdles[i].alive) {
				int[] hurdleBounds = RaceCanvas.hurdles[i].getBounds();
				if (RaceCanvas.hurdles[i].actorKind != 1) {
					// Hits are tested against every live hurdle whose actorKind is not 1; only
					// types 2 and 3 make the racer fall (status 3, speed 0), and the loop stops at
					// the first overlap of any type.
					if (intersects(getBounds(), hurdleBounds)) {
						if (RaceCanvas.hurdles[i].type == 2 || RaceCanvas.hurdles[i].type == 3) {
							nextStatus = 3;
							speed = 0;
							RaceCanvas.hurdles[i].playHitSound();
						}
						
						break;
					}
				}

			}
		}

		// The running sound plays on every update in which the racer runs at nonzero speed.
		if (speed != 0 && nextStatus == 1) {
			SoundPlayer.playEffect(1);
		}
	}

}
