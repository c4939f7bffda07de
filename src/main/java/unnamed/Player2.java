/*
 * Runs the player racer on lane 1. Sprite data loads into static arrays the same way as in Enemy,
 * and reset picks the finish distance from RaceCanvas.selectedItem. performAction turns an action
 * code into a jump, a run or a speed-up and adds score. update counts race time, lets speed decay,
 * scrolls the camera, moves, checks hits against lane-1 hurdles and spawns new rows of three
 * hurdles. goalReached and Enemy.goalReached each stop the other racer.
 */
package unnamed;

import horse.MIDlet1;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends MapObject {

	/**
	 * 角色图片数组
	 */
	static Image[] images = new Image[1];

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
	 * Counts update calls; on every 10th call speed can drop by one.
	 */
	private int tickCount = 0;
	/**
	 * Hurdle type for the next spawned row, drawn again on each update; 4 marks the row placed
	 * near the finish.
	 */
	private static byte spawnKind = 0;
	/**
	 * Race time counted in steps of 19 updates, because secondTicks runs from 0 to 18 before it
	 * rolls over.
	 */
	int raceSeconds = 0;
	private int secondTicks = 0;
	/**
	 * Keeps the finish-line row to one per reset.
	 */
	private static int spawnCount;
	/**
	 * Set when the player passes finishX; Enemy.update reads it to stop the rival.
	 */
	static boolean goalReached;

	/**
	 * 实例变量
	 */
	boolean active = false;

	/**
	 * 初始化
	 */
	final void reset(int levelIndex, int mapIndex) {

		System.out.println("Actor 初始 !!");
		this.alive = true;
		this.width = 26;
		this.height = 18;
		this.type = 0;
		this.frame = 0;
		speed = 0;
		camera.cameraX = 0;
		this.worldX = 20;
		this.worldY = 260;
		spawnCount = 0;
		secondTicks = 0;
		raceSeconds = 0;
		goalReached = false;
		// Starts idle with speed 0; only performAction(4) and passing the finish raise speed.
		nextStatus = 0;

		// 设置场景结束坐标
		if (RaceCanvas.selectedItem == 0) {
			// The finish x, compared with worldX, is 4550, 6510, 8470 or 10430; any
			// other selectedItem keeps the previous value.
			camera.finishX = 455 * 10;
		} else if (RaceCanvas.selectedItem == 1) {
			camera.finishX = 651 * 10;
		} else if (RaceCanvas.selectedItem == 2) {
			camera.finishX = 847 * 10;
		} else if (RaceCanvas.selectedItem == 3 || RaceCanvas.selectedItem == 4) {
			camera.finishX = 1043 * 10;
		}
	}

	/**
	 * Actor图片数据解析
	 */
	final short getFrameValue(int offset) {

		return frameIndices[type][offset][frame];
	}

	final short[] getFrameParts(int frame) {

		// Frame numbers start at 1, so frame 1 reads entry 0.
		return frameData[type][frame - 1];
	}

	final short[] getPartData(int area) {

		short[] result = new short[4];
		int flag = Math.abs(area) - 1;
		for (int i = 0; i < result.length; i++) {
			// Four shorts per box, with the sign of area ignored.
			result[i] = boxData[type][(flag << 2) + i];
		}
		return result;
	}

	final Image getImage() {

		return images[type];
	}

	final int getAnimIndex(int animType) {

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

		// Last frame index of the current status's row.
		return frameIndices[type][getAnimIndex(status)].length - 1;
	}

	/**
	 * 绘制Actor
	 */
	final void drawSprite(Graphics g) {
		try {
			// Painting errors are printed and dropped, so drawing carries on.
			paintObject(g);
		} catch (Exception ex) {
			System.out.println("ex =="+ex);
		}
	}

	/**
	 * 加载角色图片数据
	 */
	static void loadImages(int levelIndex) {

		// 判断角色图片是否为空
		if (images[0] == null) {
			images[0] = RaceCanvas.loadImage("actor/a" + 0);
			int typeIndex = 0;
			try {
				// Reads the box array, frame matrix and animation matrix in that order from the
				// actor resource.
				DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/actor/" + typeIndex + ".mf"));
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

		// Clears slot 0 so that loadImages reloads it on its next call.
		for (int i = 0; i <= 0; i++) {
			int typeIndex = 0;
			images[typeIndex]=null;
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

		// Layout: a byte row count, then per row a short length and its shorts.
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

		// Layout: a byte row count, then per row a byte length and its bytes.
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
	 * 根据输入执行动作
	 */
	final void performAction(int state) {

		// While a jump is requested or playing (nextStatus 2), every action is ignored, so a jump
		// can't be restarted or cut short.
		if (nextStatus == 2) {
			return;
		}
		switch (state) {
			case 1:
				// 起跳时前方近处有障碍则加分
				for (int i = 0; i < RaceCanvas.hurdles.length; i++) {
					if (RaceCanvas.hurdles[i].alive) {
						int hurdleX = RaceCanvas.hurdles[i].worldX;
						int selfX = worldX; 
						if(RaceCanvas.hurdles[i].actorKind==1){
							// Each live lane-1 hurdle between 1 and 44 units ahead pays 30 points:
							// a hurdle at 500 pays for worldX 456 to 499.
							if (selfX > hurdleX - 45 && selfX < hurdleX) {
								MIDlet1.canvas.score += 30;
							}
						}
						
					}
				}
				SoundPlayer.playEffect(3);
				nextStatus = 2;
				break;
			// Code 2 does nothing, and code 3 switches to running without changing speed.
			case 2:
				break;
			case 3:
				nextStatus = 1;
				break;
			case 4:
				nextStatus = 1;
				// Speed goes up by one to at most 9, and the score gain depends on the new speed:
				// going from 6 to 7 adds 12, while going from 5 to 6 adds 5.
				if (speed < 9) {
					speed++;
				}
				if(speed > 6){
					MIDlet1.canvas.score += 12;
				}else{
					MIDlet1.canvas.score += 5; 	
				}
				break;
		}
	}

	/**
	 * 更新
	 */
	public final void update() {
		if (!goalReached) {
			// The timer stops once the player has finished.
			if (secondTicks >= 18) {
				raceSeconds++;
				secondTicks = 0;
			} else {
				secondTicks++;
			}
		}
		
		spawnKind = (byte) RandomUtil.randomInRange(2, 3);
		// 越过终点后继续跑
		if (worldX > camera.finishX) {
			speed = 8;
			nextStatus = 1;
			SoundPlayer.playEffect(2);
			goalReached = true;
		}

		// 对手到达终点则停止
		if (Enemy.goalReached) {
			speed = 0;
			nextStatus = 0;
		}
		
		// The pre-increment makes calls 10, 20, 30 and so on count; speed drops only when not
		// jumping, and reaching 0 switches to idle.
		if (++tickCount % 10 == 0 && nextStatus != 2 && speed > 0) {
			speed--;
			if (speed == 0) nextStatus = 0;
		}
		// 帧更新
		updateFrame();
		// 场景更新
		try{
			if (camera.cameraX < camera.finishX) {
				// Scrolls by speed only while the player is more than 120 units right of cameraX:
				// with cameraX 0, worldX 121 scrolls and 120 does not.
				if (camera.cameraX + 240 - worldX < 120) {
					camera.cameraX += speed;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		
		// 角色更新
		move();

		// 与障碍碰撞
		for (int i = 0; i < RaceCanvas.hurdles.length; i++) {
			if (RaceCanvas.hurdles[i].alive) {
				int[] hurdleBounds = RaceCanvas.hurdles[i].getBounds();
				// Only lane-1 hurdles can trip the player; types 2 and 3 cause a fall, and the
				// first overlap of any type ends the loop.
				if(RaceCanvas.hurdles[i].actorKind==1){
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


		// 实时生成障碍
		scan:
		for (int i = 0; i < RaceCanvas.hurdles.length; i++) {
			// Uses the first dead slot only; spawning waits while any live hurdle lies to the
			// right of RaceCanvas.horse.worldX, since the test reduces to hurdle x greater than
			// that x.
			if (!RaceCanvas.hurdles[i].alive) {

				for (int j = 0; j < RaceCanvas.hurdles.length; j++) {
					if (RaceCanvas.hurdles[j].alive) {
						if (RaceCanvas.horse.worldX + 240 - RaceCanvas.hurdles[j].worldX < 240) {
							break scan;
						}
					}
				}

				// A row is added only when randomInRange(0, 10) gives 0 and the player is more
				// than 480 before finishX; slots i+1 and i+2 must exist, one per lane.
				int randVal = RandomUtil.randomInRange(0, 10);
				if (randVal == 0) {
					if (worldX < camera.finishX - 480) {
						
						// 三条跑道各生成一个障碍
						RaceCanvas.hurdles[i].spawn(0, (byte) 0, spawnKind);
						RaceCanvas.hurdles[i].baseType = spawnKind;
						RaceCanvas.hurdles[i + 1].spawn(1, (byte) 0, spawnKind);
						RaceCanvas.hurdles[i + 1].baseType = spawnKind;
						RaceCanvas.hurdles[i + 2].spawn(2, (byte) 0, spawnKind);
						RaceCanvas.hurdles[i + 2].baseType = spawnKind;
					}
				}
				
				// Within 240 of the finish, a type-4 row is placed once per race, on the same
				// three slots.
				if(worldX >= camera.finishX - 240 && spawnCount <= 0){
					spawnKind = 4;
					RaceCanvas.hurdles[i].spawn(0, (byte) 0, spawnKind);
					RaceCanvas.hurdles[i].baseType = spawnKind;
					RaceCanvas.hurdles[i + 1].spawn(1, (byte) 0, spawnKind);
					RaceCanvas.hurdles[i + 1].baseType = spawnKind;
					RaceCanvas.hurdles[i + 2].spawn(2, (byte) 0, spawnKind);
					RaceCanvas.hurdles[i + 2].baseType = spawnKind;
					System.out.println("hhhhhhhhhhhh  ,"+spawnKind);
					spawnCount++;
				}

				// At most one free slot is handled per update.
				break;
			}
		}

		// The running sound plays on every update in which the player runs at nonzero speed.
		if (speed != 0 && nextStatus == 1) {
			SoundPlayer.playEffect(1);
		}
	}

	/**
	 * 状态转换
	 */
	private void setState(byte state) {

		// The player stands at 260 on the ground and at 235 while jumping; status 0 also clears
		// every RaceCanvas.loadImages entry.
		status = state;
		frame = 0;
		switch (status) {
			case 0:
				this.worldY = 260;
				for (int i = 0; i < RaceCanvas.loadImages.length; i++) {
					RaceCanvas.loadImages[i] = null;
				}
				break;
			case 1:
				this.worldY = 260;
				
				break;
			case 2:
				this.worldY = 235;
				
				break;
			case 3:
				this.worldY = 260;
				break;
		}
	}

	/**
	 * 移动处理
	 */
	public final void move() {

		// Both branches add speed, so worldX always grows by speed whatever its distance to
		// finishX.
		if (worldX >= camera.finishX - 240) {
			worldX += speed;
			return;
		}
		if (worldX + 240 <= camera.finishX) {
			worldX += speed;
		}
	}

	/**
	 * 获取镜像模式
	 */
	final int getMirrorMode() {

		// Always 0, so the player sprite is never mirrored by this value.
		return 0;
	}

	/**
	 * 幀更新
	 */
	final void updateFrame() {

		// Unlike Enemy, setState(0) keeps status 0 here, so a jump at speed 0 or a fall ends idle.
		if (frame < getLastFrame()) {
			tickFrame();
		} else {
			if (status == 2) {
				if (speed != 0) {
					setState((byte) 1);
					nextStatus = 1;
				} else {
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

}
