/*
 * Runs a Processing 3D flying game. A craft skims over scrolling noise terrain, collecting fuel
 * boxes and avoiding or shooting obstacle boxes until it covers the level's goal distance or runs
 * out of fuel. Processing calls settings and then setup; setup restores the saved level from
 * data.txt and calls init, which rebuilds the craft, joystick, laser, fuel and obstacle objects
 * with level-scaled parameters. Each draw frame turns elapsed game time into travelled distance,
 * scrolls the boxes and terrain by it, moves the craft against the terrain and collisions, then
 * draws the HUD and checks for the goal or an empty tank. The mouse and key handlers feed key
 * flags and a virtual joystick that movement reads, and they toggle beforeStart between the start
 * screen and play.
 */
import ddf.minim.AudioOutput;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.signals.SineWave;

import java.util.ArrayList;
import java.util.Iterator;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Game state lives in applet fields, so the inner classes read the level-scaled settings such as
 * goaldist, fuelusescale and nzscale directly.
 */
public class WovenLimit100win extends PApplet {

	/**
	 * Arrow-key flags are set by keyPressed and cleared by keyReleased. While one is held, MPClass
	 * uses it instead of the mouse for that axis, and draw hides the joystick circles.
	 */
	boolean kup = false;
	boolean kdown = false;
	boolean kleft = false;
	boolean kright = false;
	/**
	 * MPClass writes this into its offset when an arrow key is held. It exceeds r (180 at the
	 * 720-pixel height), so a key always gives full deflection once the level is clamped.
	 */
	float mvspd = 300;

	public void setup() {
		setupfunc();
	}
	
	/**
	 * Wraps Minim with one player per effect. supported depends only on whether the first file
	 * loads, and each play method checks it before touching a player.
	 */
	class MySound{
		Minim minim;
		AudioOutput out;
		SineWave sine;
		AudioPlayer pi;
		AudioPlayer za;
		AudioPlayer pw1;
		AudioPlayer pw2;
		AudioPlayer pw3;
		AudioPlayer bm1;
		
		boolean supported = true;
		
		MySound(Object parent){
			minim = new Minim(parent);
			pi = minim.loadFile("pi03.mp3");
			if(pi == null) {
				println("MySound not supported");
				supported = false;
			}
			za = minim.loadFile("za02.mp3");
			pw1 = minim.loadFile("pw01.mp3");
			pw2 = minim.loadFile("pw02.mp3");
			pw3 = minim.loadFile("pw03.mp3");
			bm1 = minim.loadFile("bm01.mp3");
		}
		
		public void playPi() {
			if(!supported) return;
			// The isPlaying check stops repeated triggers from restarting a sound that is still
			// running, such as the crash sound fired on every frame in status 2.
			if(pi.isPlaying()) return;
			pi.play();
			pi.rewind();
		}
		public void playZa() {
			if(!supported) return;
			if(za.isPlaying()) return;
			za.play();
			za.rewind();
		}
		/**
		 * Chooses the pickup sound by fuel level 1 to 3, and any other number plays nothing.
		 * Unlike the other methods it has no isPlaying check.
		 */
		public void playPw(int no) {
			if(!supported) return;
			switch(no) {
			case 1: pw1.play(); pw1.rewind(); break;
			case 2: pw2.play(); pw2.rewind(); break;
			case 3: pw3.play(); pw3.rewind(); break;
			default: break;
			}
		}
		public void playBm() {
			if(!supported) return;
			if(bm1.isPlaying()) return;
			bm1.play();
			bm1.rewind();
		}
		
		/**
		 * Closes the players only when loading succeeded, but stops Minim in either case; stop()
		 * calls this on shutdown.
		 */
		public void end() {
			if(supported) {
				pi.close();
				za.close();
				pw1.close();
				pw2.close();
				pw3.close();
				bm1.close();
			}
			minim.stop();
		}
	}

	String versionstr = "1.0.0";
	String[] dataary;
	/**
	 * Forward speed at level 1. init scales it up to five times at level 100 and hands it to
	 * ThingClass as zspd0.
	 */
	int zspeed0 = 14;
	/**
	 * Each value ending in 0 is the level-1 base, and init overwrites the copy without the 0 by a
	 * linear map over levels 1 to 100.
	 */
	float xyspeedscale0 = 0.002f;
	float xyspeedscale = xyspeedscale0;
	float fuelusescale0 = 0.001f;
	float fuelusescale = fuelusescale0;
	/**
	 * Sets the plateau floor in getYp. A lower value lets more of the noise show as relief.
	 */
	float flatscale0 = 0.5f;
	float flatscale = flatscale0;
	/**
	 * Fuel added per fuel level on pickup, so a level-3 box adds 15, up to the cap of 100.
	 */
	int storefuelscale0 = 5;
	/**
	 * Pickup radius: draw takes the nearest box when it is closer than this, and topDistanceDraw
	 * shows the distance beyond it.
	 */
	int getdist0 = 130;
	int nzscale0 = 900;
	/**
	 * Shots per game. LazerList.count is never lowered, so this limit holds until init builds a
	 * new list.
	 */
	int maxlazer = 6;
	int gamelevel = 1;
	float goaldistscale = 1.2f;
	int goaldist0 = 5000;
	int goaldist = goaldist0;
	/**
	 * True while the start screen is shown. draw then freezes time at zero and skips pickups,
	 * sounds and the goal check.
	 */
	boolean beforeStart = true;
	
	/**
	 * millis() when init last ran; draw subtracts it to get game time.
	 */
	int ms0 = 0;
	/**
	 * Distance at the last engine beep; the next beep comes once the craft is more than 100
	 * further.
	 */
	float predist = 0.0f;
	//  ms =准備時間を除きすべての時間

	PFont fnt;
	/**
	 * Result lines for the start screen. init clears them only when called during play, so they
	 * survive level changes made on the start screen.
	 */
	String clearstr = "";
	String goodstr = "";
	MySound sound;
	/**
	 * millis() when play ended. mousePressed ignores start-screen clicks for one second after it.
	 */
	int endms = 0;
	
	int y0 = -800;
	/**
	 * z0 also marks where terrain, fuel and obstacles begin fading out toward the camera.
	 */
	int z0 = -500;
	int wx = 40;
	int wz = 40;
	/**
	 * Terrain grid of 64 by 128 cells of 40 units; terrainDraw doubles the cell size every
	 * zbreakdown rows.
	 */
	int gnumx = 64;
	int gnumz = 128;
	int zbreakdown = 20;
	/**
	 * Full terrain height: getYp maps noise 0..1 to y 0..-yscl, with negative y being up on
	 * screen.
	 */
	int yscl = 958;
	int nzscale = nzscale0;
	/**
	 * These give 2560 by 5120 units. wztotal is also the far clip plane, the spawn depth for boxes
	 * and the depth where beams are dropped.
	 */
	int wxtotal = wx * gnumx;
	int wztotal = wz * gnumz;

	/**
	 * A beam stored by its front point; it spans z - length to z and is width by width in x and y.
	 */
	class LazerClass {
		int x;
		int y;
		int z;
		int width;
		int length;
		boolean first;
		float lazerspd;
		int wztotal;

		LazerClass(int x0, int y0, int z0, int width0, int length0, float spd, int wzttl) {
			x = x0;y = y0;z = z0;width = width0;length = length0;lazerspd = spd;wztotal = wzttl;
			first = true;
		}

		/**
		 * Scrolls the beam toward negative z by lazerspd times this frame's distance. The first
		 * call only clears first, so a new beam is drawn once at its spawn point. It returns false
		 * once the front passes -wztotal.
		 */
		public boolean move(float d) {
			if(first) {
				first = false;
				return true;
			}
			z = (int)(z - d * lazerspd);
			if(-wztotal > z) return false;
			return true;
		}

		/**
		 * Axis-aligned overlap with the box given by its min and max corners. x and y use the
		 * half-width, and z tests the box range against the beam span z - length to z.
		 */
		public boolean isCross(int minx, int miny,int minz, int maxx, int maxy, int maxz) {
			if (minx < x + width / 2 && maxx > x - width / 2 && miny < y + width / 2
					&& maxy > y - width / 2) {
				if(minz > z) 
					return false;
				if( maxz < z - length ) 
					return false;
				return true;
			}
			return false;
		}

		public void draw() {
			pushMatrix();
			stroke(0, 255, 255, 200);
			fill(0, 200, 200, 200);
			// box() is centred, so shifting by half the length puts the front face at z.
			translate(x, y, z - length/2);
			box(width, width, length);
			popMatrix();
		}
	}
	class LazerList {
		int count;
		ArrayList<LazerClass> list;
		LazerList() {
			list = new ArrayList<>();
			count = 0;
		}

		int premill = 0;
		/**
		 * Fires at most once per 500 ms and only while fewer than maxlazer shots have gone. Each
		 * shot adds three beams 40 apart, one cell ahead of the craft: 13 units wide, 8000 long,
		 * moving at four times the scroll. True tells the caller to play the shot sound.
		 */
		public boolean create(ThingClass thing,int wztotal) {
			int m = millis();
			if( m - premill > 500) {
				if(count < maxlazer) { 
					add(thing.x, thing.y, thing.z-wz,wz/3, wz*200, wz*0.1f,wztotal);
					count ++;
					premill = m;
					return true;
				}
			}
			return false;
		}

		public void  add(int x0, int y0, int z0, int width0, int length0, float spd0,int wztotal) {
			list.add(new LazerClass(x0, y0, z0, width0, length0, spd0,wztotal));
			list.add(new LazerClass(x0 - 40, y0, z0, width0, length0, spd0,wztotal));
			list.add(new LazerClass(x0 + 40, y0, z0, width0, length0, spd0,wztotal));
		}

		/**
		 * The iterator lets expired beams be removed during the pass.
		 */
		public void move(float d) {
			Iterator<LazerClass>  iterator =  list.iterator();
			while(iterator.hasNext()) {
				LazerClass lazer = iterator.next();
				if(!lazer.move(d))
					iterator.remove();
			}
		}

		public boolean isCross(int minx, int miny,int minz, int maxx, int maxy, int maxz) {
			boolean b;
			Iterator<LazerClass>  iterator =  list.iterator();
			while(iterator.hasNext()) {
				LazerClass lazer = iterator.next();
				b = lazer.isCross(minx,miny,minz,maxx,maxy,maxz);
				if(b) 
					return true;
			}
			return false;
		}

		/**
		 * Removes each obstacle hit by any beam, boxing it with boxw across x and z and boxh in y.
		 * Beams are kept, so one shot can clear several obstacles.
		 */
		public void isCross(obstacleList obslist) {
			Iterator<obstacleClass>  iterator =  obslist.list.iterator();
			while(iterator.hasNext()) {
				obstacleClass obs = iterator.next();
				boolean b = isCross(obs.x - obs.boxw/2,obs.y-obs.boxh/2,obs.z-obs.boxw/2,
						obs.x+ obs.boxw/2,obs.y+obs.boxh/2,obs.z + obs.boxw/2);
				if(b)
					iterator.remove();
			}
		}

		public void draw() {
			Iterator<LazerClass>  iterator =  list.iterator();
			while(iterator.hasNext()) {
				LazerClass lazer = iterator.next();
				lazer.draw();
			}
		}
	}

	/**
	 * init rebuilds these. draw and the handlers use them, so setupfunc must call init before the
	 * first frame.
	 */
	MPClass mp;
	ThingClass thing;
	fuelList fuellist;
	obstacleList obstaclelist;
	LazerList lazerlist;

	/**
	 * The player's craft: position, fuel, status and the travelled distance that drives all
	 * scrolling.
	 */
	class ThingClass {
		int x;
		int y;
		int z;
		float fuelmeter;
		int status; // 0.safty 1.withband 2.out
		/**
		 * Game time at the end of the last move. Both getDistance and move use ms - prems as the
		 * frame time.
		 */
		int prems=0;
		int zspd0;
		int zspd;
		PFont fnt;
		int ms;
		float distance;
		ThingClass(int zsped, int x0, int y0, int z0) {
			zspd0=zsped;zspd=zspd0;x = x0;y = y0;z = z0;
			status = 0;fuelmeter = 100;
			ms = 0;distance=0;
			fnt = createFont("Arial", 16, true);
		}
		public void setTime(int msec) {
			ms = msec;
		}
		/**
		 * Adds frame time × zspd / 100, so 16 ms at speed 14 adds 2.24. move sets prems = ms, so a
		 * call after move in the same frame adds nothing; draw must call this before move.
		 */
		public float getDistance() {
			int tm = ms - prems;
			distance += tm * zspd/100.0f;
			return distance;
		}
		public void move(MPClass mp, int wx,int pty,boolean obstaclestatus) {
			// Drain follows game time: 16 ms at fuelusescale 0.001 costs 0.016.
			fuelmeter -= (ms - prems) * fuelusescale; 
			if(fuelmeter < 0) fuelmeter = 0;
			zspd = zspd0;
			// Speed drops in steps as fuel falls. With zspd0 14, fuel below 30 gives 9, below 20
			// gives 5, below 10 gives 2, and below 2 the craft stops.
			if(fuelmeter < 30) {
				zspd=(int)(zspd0*0.7f);
				if(fuelmeter < 20) {
					zspd=(int)(zspd0*0.4f);
					if(fuelmeter < 10) {
						zspd=(int)(zspd0*0.2f);
						if(fuelmeter < 2) {
							zspd = 0;
						}
					}
				}
			}

			int tm = ms - prems;
			// Joystick level times speed, frame time and xyspeedscale. Level 6 at speed 14 for 16
			// ms at 0.002 gives 2.688, truncated to 2, so a stopped craft cannot steer.
			x += (int)(mp.getXlevel()*zspd*tm*xyspeedscale);
			y += (int)(mp.getYlevel()*zspd*tm*xyspeedscale);
			// pty is the highest ground next to the craft, which may sink at most wx below it.
			if(y > pty + wx) y = pty + wx;

			// The x range widens as the craft goes lower: at y -975 it is 589..1995, at y 235 it
			// is 59..2525.
			int xop = (int)map(y,-975,235,-70,460);
			if(x < 519 - xop) x = 519 - xop;
			if(x > 2065 + xop) x = 2065 + xop;
			if(y < -975) y = -975;
			if(y >  235) y = 235;
			// Status 2 is inside an obstacle or below pty, each adding three times the normal
			// drain. Status 0 is more than 120 above pty, and anything else is 1. This drain comes
			// after the clamp, so fuel can go below zero.
			if(obstaclestatus){
				status = 2;
				fuelmeter -= (ms - prems) * fuelusescale * 3.0f;
			}else if(y < pty -  wx * 3) {
				status = 0;
			}else if(  y > pty ) {
				status = 2;
				fuelmeter -= (ms - prems) * fuelusescale * 3.0f;
			}else {
				status = 1;
			}
			// Must come last, because it marks this frame's time as used for both drain and
			// distance.
			prems = ms;
		}
		public void storeFuel(int fuellevel) {
			fuelmeter += fuellevel * storefuelscale0;
			if(fuelmeter > 100) 
				fuelmeter = 100;
		}
		public void goaldistDraw() {
			stroke(200,200,200,200);
			noFill();
			rect(width/10,height/40*38,width*0.8f,height/40);
			// Share of goaldist covered, capped at 1 so the fill stays inside its frame.
			float dper = getDistance() / goaldist;
			if(dper > 1.0f) dper = 1.0f;
			fill(250,250,250,200);
			noStroke();
			rect(width/10,height/40*38,(int)(width*0.8f*dper),height/40);
		}
		public void fuelmeterDraw() {
			int rcol,gcol;
			// Goes from red at empty toward green at 30. Above 30 the map overshoots, so rcol is
			// forced to 0 and gcol capped, giving (0,255,0) at 100.
			rcol = (int)map(fuelmeter, 0, 30, 255, 50);
			gcol = (int)map(fuelmeter, 0, 30, 0, 200);
			if(rcol > 255) rcol = 255;
			if(rcol < 50 ) rcol = 0;
			if(gcol > 255) gcol = 255;
			if(gcol < 0 ) gcol = 0;
			stroke(rcol,gcol,0, 200);
			noFill();
			rect(width/10,height/40,width*0.8f,height/40);
			noStroke();
			fill((int)(rcol*0.7f),(int)(gcol*0.7f),0, 100);
			rect(width/10,height/40,width*0.8f*0.01f*fuelmeter,height/40);
		}
		public void levelDraw() {
			fill(255,255,255, 255);
			textFont(fnt, height/13);
			textAlign(CENTER);
			text("LEVEL "+gamelevel,width/5,height/10*9);
		}
		/**
		 * Distance to the nearest box beyond the pickup radius, never below 0. It is tinted by
		 * level: 1 gives (200,100,255) and 3 gives (100,200,255).
		 */
		public void topDistanceDraw(int d,int fuellevel,int getdist0){
			fill(255,255,51, 255);
			textFont(fnt,height/12);
			textAlign(CENTER);
			int d1 = d - getdist0;
			if(d1 < 0) d1 = 0;
			int r = (int)map(fuellevel,1,3,200,100);
			int g = (int)map(fuellevel,1,3,100,200);
			fill(r,g,255, 255);
			text("> "+d1,width/2,height/10*9);
		}

		/**
		 * Hull colour follows status: green for 0, yellow for 1, red for 2. Each translate is
		 * relative to the one before, so most steps partly undo the previous offset, and push/pop
		 * keep all of it out of the caller's matrix.
		 */
		public void planeDraw() {

			pushMatrix();
			// Cockpit
			// x方向に飛行線
			switch(status) {
			case 0: stroke(0xFF00FF00);
			fill(0xFF00AA00);
			break;
			case 1: stroke(0xFFFFFF00);
			fill(0xFFAAAA00);
			break;
			case 2: stroke(0xFFFF0000);
			fill(0xFFAA0000);
			break;
			}
			translate(x,y,z);
			box(40,10,60);
			translate(0,0,-40);
			box(10,10,20);
			translate(0,0,40);
			// Wingl
			// y方向　上にラウンドした翼
			translate(0,-10,10);
			box(20,10,40);
			translate(0,10,-10);
			// Wingh

			translate(-30,0,10);
			box(20,10,40);
			translate(60,0,0);
			box(20,10,40);
			translate(-60,0,30);
			box(8,6,3);
			translate(60,0,0);
			box(8,6,3);
			translate(-30,0,0);
			box(15,6,3);
			// Tail
			translate(0,-18,-20);
			box(3,7,10);
			popMatrix();
		}
	}

	//---------------------------------------------------------
	class MPClass {
		/**
		 * Virtual joystick: mpx/mpy is where the press began, mx/my is the current drag point, and
		 * pushed holds between press and release.
		 */
		boolean pushed = false;
		int mpx;
		int mpy;
		int mx;
		int my;
		int r;
		int maxlevel;
		MPClass() {
			// Depends on height, so the object must be built after the window size is set, as init
			// does.
			r = height / 4;
			maxlevel = 6;
		}
		public void setAll(int x,int y, boolean p) {
			mpx = x;mx = x;
			mpy = y;my = y;
			pushed = p;
		}
		public void setXY(int x,int y) {
			mx = x;my = y;
		}
		public void draw() {
			pushMatrix();
			stroke(204, 255, 153, 170);
			fill(204,255,153, 100);
			ellipse(mx, my, r/2, r/2);
			stroke(0, 0, 255, 50);
			fill(80, 80, 255, 30);
			ellipse(mpx, mpy, r*2, r*2);
			popMatrix();
		}
		/**
		 * Maps the offset from 0..r to 0..maxlevel+1 and truncates. With r 180, an offset of 90
		 * gives 3 and 180 or more gives 6, mirrored for negative offsets. A key overwrites mx and
		 * mpx, and those values stay until the next setAll.
		 */
		public int getXlevel() {
			int xv;
			if (kleft || kright || pushed) {
				if(kleft) {
					mx = -(int)mvspd;
					mpx = 0;
				}
				if(kright) {
					mx = (int)mvspd;
					mpx = 0;
				}
				xv = (int)map( mx - mpx, 0, r, 0, maxlevel+1);
				if (xv >= maxlevel) xv = maxlevel;
				if (xv <= -maxlevel) xv = -maxlevel;
				return xv;
			} else {
				return 0;
			}
		}

		/**
		 * Same as getXlevel on the vertical axis; dragging down gives a positive level, which
		 * moves the craft lower on screen.
		 */
		public int getYlevel() {
			int yv;
			if (kup || kdown || pushed) {
				if(kup) {
					my = -(int)mvspd;
					mpy = 0;
				}
				if(kdown) {
					my = (int)mvspd;
					mpy = 0;
				}
				yv = (int)map( my - mpy, 0, r, 0, maxlevel+1);
				if (yv >= maxlevel) yv = maxlevel;
				if (yv <= -maxlevel) yv = -maxlevel;
				return yv;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Samples noise at (x, z - dist) scaled by nzscale, so terrain moves toward +z as dist grows,
	 * and a point whose z rises with dist keeps its height. Low ground is raised to the floor:
	 * with yscl 958 and flatscale 0.5, noise 0.3 gives -287, raised to -479, while 0.7 gives -670.
	 */
	public int getYp(float dist,int x,int z,int yscl,int nzscale) {
		int y = 0;
		float n = noise((float)x/nzscale, (z-dist)/nzscale);
		y = (int)(-yscl * n );
		if( y > (int)(-yscl * flatscale) )  {
			y = (int)(-yscl * flatscale);
		}
		return y;
	}

	/**
	 * Two triangles per cell, row by row from z 0 toward -wztotal. Every zbreakdown rows the cell
	 * doubles both ways. With the defaults, rows of 20×40, 20×80 and 17×160 cover exactly 5120,
	 * with 64, 32 and 16 columns across 2560.
	 */
	public void terrainDraw(float dist,int wx,int wz,int gnumx,int gnumz,int wxtotal,int wztotal,int zbreakdown,int yscl,int nzscale) {

		beginShape(TRIANGLES);
		int scl = 1;
		int xp = 0;
		int zp = 0;
		int zcnt = 0;

		for (int z = 0; z < gnumz; z += scl) {

			int wsz = wz * scl;
			int zp1 = zp;
			int zp3 = zp;
			int xcnt = 0;

			for (int x = 0; x < gnumx; x += scl) {

				int wsx = wx * scl;
				int xp2 = xp + wsx;
				int zp2 = zp - wsz;
				int zp4 = zp - wsz;

				if(zp2 < -wztotal) {
					zp2 = -wztotal;
					zp4 = -wztotal;
				}
				if(xp2 >= wxtotal) xp2 = wxtotal;

				// On the last row before doubling, far corners are pulled half a row nearer in
				// turn, zp4 on even columns and zp2 on odd ones. The clamp test skips this at the
				// world's far end.
				if( zp2 != -wztotal && zcnt == zbreakdown - 1 ) {

					if(xcnt % 2 == 0) {
						zp4 += (wsz / 2);
					}else {
						zp2 += (wsz / 2);
					}
				} 
				int yp1 = getYp(dist,xp,zp1,yscl,nzscale);
				int yp2 = getYp(dist,xp,zp2,yscl,nzscale);
				int yp3 = getYp(dist,xp2,zp3,yscl,nzscale);
				int yp4 = getYp(dist,xp2,zp4,yscl,nzscale);

				// Rows nearer than z0 fade toward the camera: zp1 -250 gives alpha 127.
				int ts = 255;
				if(zp1 > z0)
					ts = (int)map(zp1, 0, z0, 0, 255); 
				// Higher ground, meaning more negative y, is drawn lighter.
				int col1f = (int)map(-yp1, 0, yscl, 50, 200); 
				fill(col1f,col1f,col1f, ts);
				int col1s = (int)map(-yp1, 0, yscl, 40, 190); 
				stroke(col1s,col1s,col1s, ts);
				vertex(xp, yp1, zp1);
				vertex(xp, yp2, zp2);
				vertex(xp2, yp3, zp3); 
				vertex(xp2, yp3, zp3); 
				vertex(xp, yp2, zp2);
				vertex( xp2, yp4, zp4); 
				// Odd columns of that row add a triangle from this cell's far corners back to the
				// previous column's start at the unshifted depth zp - wsz.
				if(zcnt == zbreakdown - 1) {
					if(xcnt % 2 == 1) {
						int xp5 = xp - wsx;
						int zp5 = zp2 - wsz/2;
						int yp5 = getYp(dist,xp5,zp5,yscl,nzscale);
						vertex(xp2,yp4,zp4);
						vertex(xp,yp2,zp2);
						vertex(xp5,yp5,zp5);
					}
				}
				xp += wx * scl;
				xcnt++;
			}
			xp = 0;
			zp -= wz * scl;
			zcnt++;
			// Doubling scl also doubles the column step, halving the columns per row.
			if(zcnt == zbreakdown) {
				scl *= 2;
				zcnt = 0;
			}
		}
		endShape();	
		//---------------------------------------------------------------------------------
	}

	/**
	 * A fuel box spawned at -wztotal at a random x, with fuel level 1 to 3.
	 */
	class fuelClass{
		int x;
		int y;
		int z;
		int fuellevel;
		float distance0;
		int nzscale;
		int boxw;
		fuelClass(int wxtotal,int wztotal,float dist ,int yscl,int nzscl){
			distance0 = dist;
			boxw = 40;
			fuellevel = (int)random(1,4);
			x = (int) random(0,wxtotal);
			z = -wztotal;
			nzscale = nzscl;
			y = getYp(dist,x,z,yscl,nzscale);

			// Sits above the highest of its four corner heights (min y). By getYp the ground under
			// a scrolling box keeps its height, so y is set once.
			int[] ylist = new int[4];
			ylist[0] = getYp(dist,x-boxw/2,z-boxw/2,yscl,nzscale);
			ylist[1] = getYp(dist,x+boxw/2,z-boxw/2,yscl,nzscale);
			ylist[2] = getYp(dist,x-boxw/2,z+boxw/2,yscl,nzscale);
			ylist[3] = getYp(dist,x+boxw/2,z+boxw/2,yscl,nzscale);
			y = min(ylist) - boxw / 2;
		}
		/**
		 * z grows one-for-one with the distance since spawn, and false at z 0 or nearer lets the
		 * list drop the box.
		 */
		public boolean update(float dist) {
			float dist1 = dist-distance0;
			z = (int)(dist1 - wztotal);
			if (z >= 0) return false;
			return true;
		}
		public void draw(){
			pushMatrix();
			int ts = 200;
			// Fades from alpha 150 at z0 to 0 at the camera; farther boxes use 200.
			if(z > z0)
				ts = (int)map(z, 0, z0, 0, 150); 

			int r = (int)map(fuellevel,1,3,200,100);
			int g = (int)map(fuellevel,1,3,100,200);
			stroke(r,g,255, ts);
			fill(r,g,255, ts * 0.7f);
			translate(x,y,z);
			box(boxw,boxw,boxw);

			translate(0,boxw/2,0);
			stroke(50,50,50,ts * 0.2f);
			fill(50,50,50,ts * 0.2f);
			box(boxw*1.2f,3,boxw*1.2f);
			popMatrix();
		}
	}
	class fuelList{
		int emergedist;
		float dist0;
		ArrayList<fuelClass> list;
		/**
		 * Index of the nearest box from the last topDistance, or -1 when unset.
		 */
		int takeni;
		int topfuellevel = -1;
		fuelList(int emergedist0){
			list = new ArrayList<>();
			dist0 = 0;
			emergedist = emergedist0;
			takeni = -1;
		}
		/**
		 * Linear scan for the nearest box by 3D distance, saving its index and level. Returns -1
		 * for an empty list.
		 */
		public int topDistance(int wz,int x,int y, int z) {

			takeni = -1;
			int len = list.size();
			if(len == 0) return -1;

			int topdist = 9999999;
			topfuellevel = -1;
			int k = 0;
			for(int i=0;i<len;i++) {
				fuelClass fuel = list.get(i);
				int d = (int)dist(x,y,z,fuel.x,fuel.y,fuel.z);
				if(topdist > d) {
					topdist = d;
					topfuellevel = fuel.fuellevel;
					k = i;
				}
			}
			takeni = k;
			return topdist;
		}
		/**
		 * Removes by the saved index, so it must follow topDistance with no list change in
		 * between.
		 */
		public int takenTop() {
			fuelClass fuel = list.get(takeni);
			int fuellevel = fuel.fuellevel;
			list.remove(takeni);
			takeni = -1;
			return fuellevel;
		}
		/**
		 * Pre-fills the track. At distance 0, spawns map to z 0, -emergedist and so on: with step
		 * 256 the z-0 box drops at once, the rest sit at -256 to -4864, and dist0 ends at -256. So
		 * the next box spawns once distance passes 0.
		 */
		public void create(int wxtotal,int wztotal,int yscl,int nzscale) {
			for(int dist = -wztotal; dist < 0; dist += emergedist) {
				fuelClass fuel = new fuelClass(wxtotal,wztotal,dist,yscl,nzscale);
				list.add(fuel);
				dist0 = dist;
			}
		}
		/**
		 * Spawns at most one box per call, when distance has moved more than emergedist since the
		 * last spawn, then moves every box.
		 */
		public void update(int wxtotal,int wztotal,float dist ,int yscl,int nzscale) {
			if(dist - dist0 > emergedist) {
				fuelClass fuel = new fuelClass(wxtotal,wztotal,dist,yscl,nzscale);
				list.add(fuel);
				dist0 = dist;
			}
			Iterator<fuelClass> iterator = list.iterator();
			while(iterator.hasNext()) {
				fuelClass fuel = iterator.next();
				if(!fuel.update(dist))
					iterator.remove();
			}
		}
		public void draw() {
			for(int i=0;i<list.size();i++) {
				fuelClass fuel = list.get(i);
				fuel.draw();
			}
		}
	}
	//
	// Setup
	//
	public void setupfunc() {

		float fov = PI/3;
		perspective(fov, PApplet.parseFloat(width)/PApplet.parseFloat(height),50, wztotal);
		sound = new MySound(this);
		fnt = createFont("Arial", 40, true);
		
		// Start-screen clicks are ignored for one second from here.
		endms = millis();
		dataary = loadStrings("data.txt");
		// A missing or empty file keeps level 1, and a value outside 1..99 is reset to 1.
		if(dataary != null && dataary.length > 0) {
			gamelevel = PApplet.parseInt(dataary[0]);
			if(gamelevel < 1 || gamelevel > 99) 
				gamelevel = 1;
		}
		init();
	}
	/**
	 * Saves the level, resets timing and scales parameters from level 1 to 100. At level 50,
	 * flatscale is about 0.302, goaldist 27272 and speed 41.
	 */
	public void init() {

		dataary = new String[1];
		dataary[0] = gamelevel+"";
		saveStrings("data.txt",dataary);
		if(!beforeStart) {
			clearstr = "";
			goodstr = "";
		}
		ms0 = millis();
		predist = 0;

		// The same seed per level repeats the initial box layout, and draw reseeds noise the same
		// way.
		randomSeed(gamelevel);
		// set level speed
		flatscale = map(gamelevel,1,100,flatscale0,flatscale0*0.2f);
		goaldist = (int)map(gamelevel,1,100,goaldist0,goaldist0*10);
		int zspeed = (int)(map(gamelevel,1,100,zspeed0,zspeed0*5));
		xyspeedscale = map(gamelevel,1,100,xyspeedscale0,xyspeedscale0*0.4f);
		fuelusescale = map(gamelevel,1,100,fuelusescale0,fuelusescale0*3);
		mp = new MPClass();
		thing = new ThingClass(zspeed, wxtotal/2, y0, z0);
		lazerlist = new LazerList();
		// Fuel spacing grows from 256 to 853 units with level, while obstacle spacing shrinks from
		// 1280 to 320.
		int fuelfreq = (int)(map(gamelevel,1,100,wztotal/20,wztotal/6));
		fuellist = new fuelList(fuelfreq);
		// A smaller nzscale samples noise more densely, giving tighter terrain.
		nzscale = (int)(map(gamelevel,1,100,nzscale0,nzscale0/4));
		fuellist.create(wxtotal,wztotal,yscl,nzscale);
		int obstaclefreq = (int)(map(gamelevel,1,100,wztotal/4,wztotal/16));
		obstaclelist = new obstacleList(obstaclefreq);
		obstaclelist.create(wxtotal,wztotal,yscl,nzscale);
	}

	// ----------------------------------------------------
	// main
	// ----------------------------------------------------
	public void stop() {
		// Releases audio before Processing shuts down.
		sound.end();
		super.stop();
	}

	public void keyPressed() {
		char k = key;
		int kc = keyCode;
		// Space is matched on key and arrows on keyCode, so both switches run on every press.
		switch(k) {
		case ' ': if(lazerlist.create(thing,wztotal)){ sound.playBm();}
		break;
		}
		switch (kc) {
		case UP:
			kup = true;
			break;
		case DOWN:
			kdown = true;
			break;
		case LEFT:
			kleft = true;
			break;
		case RIGHT:
			kright = true;
			break;
		}
	}

	// キーを離したとき
	public void keyReleased() {
		int kc = keyCode;
		switch (kc) {
		case UP:
			kup = false;
			break;
		case DOWN:
			kdown = false;
			break;
		case LEFT:
			kleft = false;
			break;
		case RIGHT:
			kright = false;
			break;
		}
	}
	public void mouseReleased() {
		// Clears pushed and recentres on the release point, so steering stops.
		if(!beforeStart)
			mp.setAll(mouseX,mouseY,false);
	}
	public void mousePressed() {
		// Uses window fractions so the hit areas follow the drawn buttons at any size.
		float xper = (float)mouseX / width;
		float yper = (float)mouseY / height;

		if(beforeStart) {
			// ----- before Start -----
			if(millis() - endms > 1000) {
				if( xper > 0.53f && xper < 0.81f && yper > 0.65f && yper < 0.79f) {
					beforeStart = false;
					init();
				}
				// The span maps to 1..5 and truncates into four bands, so xper 0.2 gives 3.45,
				// band 3, +1. After clamping, init rebuilds the level so it shows behind the start
				// screen.
				if( xper > 0.033f && xper < 0.306f && yper > 0.701f && yper < 0.825f ) {
					int btn = (int)map(xper,0.033f,0.306f,1,5);
					switch(btn) {
					case 1: gamelevel-=10;break;
					case 2: gamelevel--;break;
					case 3: gamelevel++;break;
					case 4: gamelevel+=10;break;
					}
					if(gamelevel < 1) gamelevel = 1;
					if(gamelevel > 99) gamelevel = 99;
					init();
				}
				// The top-left corner, where the back button is drawn, quits from the start
				// screen.
				if( xper > 0.0f && xper < 0.1f && yper > 0.0f && yper < 0.1f ) {
					exit();
				}

			}
		}else {
			// ----- game -----
			if( xper > 0.0f && xper < 0.1f && yper > 0.0f && yper < 0.1f ) {
				// During play the same corner returns to the start screen.
				beforeStart = true;
				init();
			}
			else
				if( xper > 0.0f && xper < 0.07f && yper > 0.9f && yper < 1.0f ) {
					//lazerbtnl
					if(lazerlist.create(thing,wztotal)){ sound.playBm();}
				}
				else
					if( xper > 0.93f && xper < 1.0f && yper > 0.9f && yper < 1.0f ) {
						//lazerbtnr
						if(lazerlist.create(thing,wztotal)){ sound.playBm();}
					}else{
						// Any other press starts the joystick at the touch point.
						mp.setAll(mouseX,mouseY,true);
					}
					
		}
	}

	/**
	 * Only the current point moves; the centre stays where the press began.
	 */
	public void mouseDragged() {
		if(!beforeStart)
			mp.setXY(mouseX,mouseY);
	}
	public void drawBackBtn() {
		pushMatrix();
		stroke(255, 255, 255, 255);
		fill(230,230,230, 255);
		rect(0,0,width/20,width/20);
		textAlign(CENTER);
		fill(0, 0, 0, 255);
		textFont(fnt, height/17);
		text("<",width/20*0.5f,width/20*0.75f);
		popMatrix();
	}

	public void drawLazerBtn() {
		// Hidden once all shots are used; the corner squares show the shots left over the fire
		// areas.
		if(lazerlist.count >= maxlazer) return;
		pushMatrix();
		stroke(0, 255, 255, 200);
		fill(0, 200, 200, 200);
		rect(0,height/10*9,height/10,height/10);
		rect(width-height/10,height/10*9,height/10,height/10);
		textAlign(CENTER);
		fill(0, 0, 0, 255);
		textFont(fnt,height/17);
		text(""+(maxlazer-lazerlist.count),height/10*0.5f,height/10*9.7f);
		text(""+(maxlazer-lazerlist.count),width-height/10*0.5f,height/10*9.7f);
		popMatrix();
	}

	/**
	 * Four squares spanning width/30 to 0.3·width, the span that mousePressed splits into level
	 * steps.
	 */
	public void drawLevelBtn() {
		pushMatrix();
		stroke(255, 255, 255, 255);
		fill(230,230,230, 255);
		rect(width/15*0.5f,height/12*8.5f,width/15,width/15);
		rect(width/15*1.5f,height/12*8.5f,width/15,width/15);
		rect(width/15*2.5f,height/12*8.5f,width/15,width/15);
		rect(width/15*3.5f,height/12*8.5f,width/15,width/15);
		textAlign(CENTER);
		fill(0, 0, 0, 255);
		textFont(fnt,height/17);
		text("<<",width/15*1,height/12*9.5f);
		text("<",width/15*2,height/12*9.5f);
		text(">",width/15*3,height/12*9.5f);
		text(">>",width/15*4,height/12*9.5f);
		popMatrix();
	}
	public void drawStart() {
		pushMatrix();
		translate(0,0,0);
		stroke(0, 100, 100, 200);
		fill(0, 150, 150, 150);
		rect(0,0,width,height);
		popMatrix();
		pushMatrix();
		translate(0,0,10);
		fill(255,255,255, 255);
		textAlign(CENTER);
		textFont(fnt, height/5);
		text("WovenLimit",width/2,height/12*6);
		textFont(fnt, height/12);
		text("ver"+versionstr,width/5*4,height/12*7);
		textFont(fnt, height/10);
		text(goodstr,width/2,height/12*2);
		text(clearstr,width/2,height/12*3.2f);
		textFont(fnt, height/9);
		text("[START]",width/3*2,height/12*9);
		popMatrix();
		drawLevelBtn();
	}

	public void draw() {

		// Game time, frozen at 0 on the start screen so nothing moves there.
		int ms = millis() - ms0;
		if(beforeStart) ms = 0;

		hint(ENABLE_DEPTH_SORT);
		// Reseeding every frame keeps getYp's terrain the same across frames for a given level.
		noiseSeed(gamelevel);
		background(2, 15, 6); 

		//-------------------------------------------------------------------------
		// グローバル参照座標から見たカメラ位置
		camera();
		// カメラ視点設定
		int trnz = (int)map(width,240,960,-230,210);
		// At width 1280, trnx is -640, which centres the 2560-wide terrain; trnz is 405 and trny
		// 983.
		int trnx = width/2-wx*gnumx/2,trny=(int)(map(width,240,960,955,975));
		int trnr = -26;
		pushMatrix();
		rotateX(radians(trnr));
		//-------------------------------------------------------------------------
		// 地表
		translate(trnx,trny,trnz);
		stroke(255);
		fill(150); // モノトーン

		// Read before getDistance so the lasers get this frame's distance change.
		float lastdist = thing.distance;
		thing.setTime(ms);
		float dist = thing.getDistance();

		float curdist = dist-predist;
		// Beeps every 100 distance units while fuel remains.
		if(!beforeStart && thing.fuelmeter > 0 && (int)curdist > 100) {
			predist = dist;
			sound.playPi();
		}

		fuellist.update(wxtotal,wztotal,dist,yscl,nzscale);
		obstaclelist.update(wxtotal,wztotal,dist,yscl,nzscale);
		terrainDraw(dist,wx,wz,gnumx,gnumz,wxtotal,wztotal,zbreakdown,yscl,nzscale);

		// Samples the ground one cell to each side of the craft; the minimum is the highest point.
		int[] ptylist = new int[4];
		ptylist[0] = getYp(dist,thing.x-wx,thing.z,yscl,nzscale);
		ptylist[1] = getYp(dist,thing.x+wx,thing.z,yscl,nzscale);
		ptylist[2] = getYp(dist,thing.x,thing.z-wz,yscl,nzscale);
		ptylist[3] = getYp(dist,thing.x,thing.z+wz,yscl,nzscale);

		int pty = min(ptylist);

		// Must precede move, which turns a hit into status 2 and extra drain.
		boolean obstaclestatus = obstaclelist.isInBox(thing.x,thing.y,thing.z);

		thing.move(mp,wx,pty,obstaclestatus);

		int fuellevel = 0;
		int topdist = fuellist.topDistance(wz,thing.x,thing.y,thing.z);
		if(!beforeStart && topdist >= 0 && topdist < getdist0) {
			fuellevel = fuellist.takenTop();
			sound.playPw(fuellevel);
			thing.storeFuel(fuellevel);
		}
		// Repeats each frame in status 2; playZa's guard keeps a running sound from restarting.
		if( !beforeStart && thing.fuelmeter > 0 &&
				thing.status == 2) { // safty 0/1/2 out
			sound.playZa();
		}

		// Beams advance by this frame's scroll, so they stand still when the craft does.
		lazerlist.move(dist - lastdist);
		lazerlist.isCross(obstaclelist);

		fuellist.draw();
		obstaclelist.draw();
		// 機体
		hint(DISABLE_DEPTH_SORT);

		thing.planeDraw();

		// レーザー
		//　ｚ方向に発射
		//

		lazerlist.draw();

		popMatrix();

		// ---------------------------------------------------------
		// 操作ボタン
		hint(DISABLE_DEPTH_TEST);
		textMode(SCREEN);
		// Joystick circles show only during a touch with no arrow key held.
		if (!kup && !kdown && !kleft && !kright && mp.pushed) {
			mp.draw();
		}
		thing.fuelmeterDraw();
		thing.goaldistDraw();
		thing.levelDraw();
		// Skipped at 0 and at -1, the empty-list result.
		if(topdist > 0)
			thing.topDistanceDraw(topdist,fuellist.topfuellevel,getdist0);

		// Also catches fuel pushed below zero by the crash drain.
		if(thing.fuelmeter <= 0) {
			beforeStart = true;
			endms = millis();
		}
		// Runs only if play survived the tank check. Grades fuel at 30, 50 and 70; below 30 the
		// grade stays empty, as init left it.
		if(!beforeStart && dist >= goaldist) {
			//goal
			if(thing.fuelmeter >= 30) {
				goodstr = "Not bad.";
				if(thing.fuelmeter >= 50) {
					goodstr = "Good!";
					if(thing.fuelmeter >= 70) {
						goodstr = "Excellent!!";
					}
				}
			}

			clearstr = "LEVEL "+gamelevel+" cleared!";
			// The new level reaches data.txt only when init next runs.
			gamelevel ++;
			if(gamelevel > 99) gamelevel = 99;
			beforeStart = true;
			endms = millis();
		}

		// Fire buttons hide while the joystick is held.
		if(!beforeStart && !mp.pushed) {
			drawLazerBtn();
		}
		drawBackBtn();
		if(beforeStart) {
			drawStart();
		}
	}
	/**
	 * Obstacle spawned like fuelClass, with width 60..400 used for x and z, and height 200..800.
	 */
	class obstacleClass{
		int x;
		int y;
		int z;
		float distance0;
		int nzscale;
		int  boxw, boxh;
		obstacleClass(int wxtotal,int wztotal,float dist ,int yscl,int nzscl){
			distance0 = dist;
			boxw = (int)random(60,400);
			boxh = (int)random(200,800);
			x = (int) random(0,wxtotal);
			z = -wztotal;
			nzscale = nzscl;
			y = getYp(dist,x,z,yscl,nzscale);

			int[] ylist = new int[4];
			ylist[0] = getYp(dist,x-boxw/2,z-boxw/2,yscl,nzscale);
			ylist[1] = getYp(dist,x+boxw/2,z-boxw/2,yscl,nzscale);
			ylist[2] = getYp(dist,x-boxw/2,z+boxw/2,yscl,nzscale);
			ylist[3] = getYp(dist,x+boxw/2,z+boxw/2,yscl,nzscale);
			// Uses the lowest corner height (max y), so the base reaches the ground at every
			// corner.
			y = max(ylist) - boxh / 2;
		}
		public boolean update(float dist) {
			float dist1 = dist-distance0;
			z = (int)(dist1 - wztotal);
			if (z >= 0) return false;
			return true;
		}
		/**
		 * Treats the craft as 80 by 36 by 80 around its centre.
		 */
		public boolean isInBox(int px, int py, int pz) {
			boolean b = false;
			int wx = 40,wy=18;
			if(x - boxw/2  < px + wx &&
					x + boxw/2 > px - wx &&
					z - boxw/2 < pz + wx &&
					z + boxw/2 > pz - wx &&
					y - boxh/2 < py + wy &&
					y + boxh/2 > py - wy ) 
				b = true;
			return b;
		}
		public void draw(){
			pushMatrix();
			int ts = 150;
			// Fades from alpha 100 at z0 to 0 at the camera; farther boxes use 150.
			if(z > z0)
				ts = (int)map(z, 0, z0, 0, 100); 

			int col1f = (int)map(-y, 0, yscl, 50, 200); 
			fill(col1f*1.1f,col1f*1.1f,col1f, ts);
			int col1s = (int)map(-y, 0, yscl, 70, 230); 
			stroke(col1s*1.1f,col1s*1.1f,col1s, ts);

			translate(x,y,z);
			box(boxw,boxh,boxw);

			popMatrix();
		}
	}
	class obstacleList{
		int emergedist;
		float dist0;
		ArrayList<obstacleClass> list;
		obstacleList(int emergedist0){
			list = new ArrayList<>();
			dist0 = 0;
			emergedist = emergedist0;
		}
		/**
		 * Stops at the first hit and returns false for an empty list.
		 */
		public boolean isInBox(int px, int py, int pz) {
			boolean b = false;
			int len = list.size();
			for(int i=0;i<len;i++) {
				b = list.get(i).isInBox(px,py,pz);
				if(b) break;
			}
			return b;
		}
		/**
		 * Same spawn scheme as fuelList, with obstaclefreq as the spacing.
		 */
		public void create(int wxtotal,int wztotal,int yscl,int nzscale) {
			for(int dist = -wztotal; dist < 0; dist += emergedist) {
				obstacleClass obstacle = new obstacleClass(wxtotal,wztotal,dist,yscl,nzscale);
				list.add(obstacle);
				dist0 = dist;
			}
		}
		public void update(int wxtotal,int wztotal,float dist ,int yscl,int nzscale) {
			if(dist - dist0 > emergedist) {
				obstacleClass obstacle = new obstacleClass(wxtotal,wztotal,dist,yscl,nzscale);
				list.add(obstacle);
				dist0 = dist;
			}
			Iterator<obstacleClass> iterator = list.iterator();
			while(iterator.hasNext()) {
				obstacleClass obstacle = iterator.next();
				if(!obstacle.update(dist))
					iterator.remove();
			}
		}
		public void draw() {
			for(int i=0;i<list.size();i++) {
				obstacleClass obstacle = list.get(i);
				obstacle.draw();
			}
		}
	}
	/**
	 * P3D is needed for the 3D boxes, camera and perspective.
	 */
	public void settings() {  size(1280, 720, P3D); }
	/**
	 * Launches the sketch by class name, adding any command-line arguments.
	 */
	static public void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "WovenLimit100win" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
