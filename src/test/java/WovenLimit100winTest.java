import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Drives the real sketch as a player does: it is started as main starts it, and mouse and key
 * events go through postEvent, so the sketch handles them on its own thread. Set-up that puts
 * the plane or the course where a job happens runs on that thread too, before a draw().
 */
class WovenLimit100winTest {

	// Places the sketch checks, as fractions of its width and height.
	static final float[] START = {0.67f, 0.72f};
	static final float[] BACK = {0.05f, 0.05f};
	static final float[] LEVEL_DOWN10 = {0.067f, 0.76f};
	static final float[] LEVEL_DOWN1 = {0.135f, 0.76f};
	static final float[] LEVEL_UP1 = {0.204f, 0.76f};
	static final float[] LEVEL_UP10 = {0.272f, 0.76f};
	static final float[] LAZER_LEFT = {0.03f, 0.95f};
	static final float[] LAZER_RIGHT = {0.97f, 0.95f};

	@TempDir
	Path dir;
	WovenLimit100win s;
	final Hook hook = new Hook();

	/** Runs queued set-up on the sketch's thread, before its next draw(). */
	public static class Hook {
		final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

		public void pre() {
			for (Runnable r; (r = queue.poll()) != null;)
				r.run();
		}
	}

	void launch(WovenLimit100win sketch) throws Exception {
		s = sketch;
		s.registerMethod("pre", hook);
		PApplet.runSketch(new String[] {"--sketch-path=" + dir, "WovenLimit100win"}, s);
		await(() -> s.frameCount > 1);
	}

	void launch() throws Exception {
		launch(new WovenLimit100win());
	}

	@AfterEach
	void close() {
		if (s != null)
			s.dispose();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
		while (!condition.getAsBoolean()) {
			assertTrue(System.nanoTime() < end, "timed out");
			Thread.sleep(2);
		}
	}

	void onSketch(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		hook.queue.add(() -> {
			r.run();
			done.countDown();
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	/** Waits for n more frames: a handler seen half-way has then run to its end. */
	void frames(int n) throws Exception {
		int end = s.frameCount + n;
		await(() -> s.frameCount >= end);
	}

	MouseEvent mouse(int action, float[] at) {
		return new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) (at[0] * s.width),
				(int) (at[1] * s.height), PConstants.LEFT, 1);
	}

	void click(float[] at) {
		s.postEvent(mouse(MouseEvent.PRESS, at));
		s.postEvent(mouse(MouseEvent.RELEASE, at));
	}

	void key(int action, char key, int keyCode) {
		s.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode, false));
	}

	void press(int keyCode) {
		key(KeyEvent.PRESS, (char) PConstants.CODED, keyCode);
	}

	void release(int keyCode) {
		key(KeyEvent.RELEASE, (char) PConstants.CODED, keyCode);
	}

	void space() {
		key(KeyEvent.PRESS, ' ', ' ');
		key(KeyEvent.RELEASE, ' ', ' ');
	}

	/** Waits out the second after launch or a run's end in which title clicks are ignored. */
	void titleReady() throws Exception {
		await(() -> s.millis() - s.endms > 1100);
	}

	void startRun() throws Exception {
		titleReady();
		click(START);
		await(() -> !s.beforeStart);
		frames(2);
	}

	String saved() throws Exception {
		return Files.readString(dir.resolve("data.txt")).trim();
	}

	void writeSaved(String level) throws Exception {
		Files.writeString(dir.resolve("data.txt"), level + "\n");
	}

	/** Puts an item's z at the plane's z: update() sets z = dist - distance0 - wztotal. */
	float atPlane() {
		return s.thing.distance - s.wztotal - s.thing.z;
	}

	/** Leaves one fuel cube of the given level, at the plane, and sets the fuel meter. */
	WovenLimit100win.fuelClass cubeAtPlane(int fuellevel, float fuel) throws Exception {
		List<WovenLimit100win.fuelClass> cube = new ArrayList<>();
		onSketch(() -> {
			cube.add(s.fuellist.list.get(0));
			s.fuellist.list.retainAll(cube);
			s.obstaclelist.list.clear();
			cube.get(0).fuellevel = fuellevel;
			cube.get(0).x = s.thing.x;
			cube.get(0).y = s.thing.y;
			cube.get(0).distance0 = atPlane();
			s.thing.fuelmeter = fuel;
		});
		return cube.get(0);
	}

	/** Adds an obstacle of the given size at the plane, moved aside and ahead by the given distances. */
	WovenLimit100win.obstacleClass blockAtPlane(int boxw, int boxh, int aside, int ahead) throws Exception {
		List<WovenLimit100win.obstacleClass> block = new ArrayList<>();
		onSketch(() -> {
			WovenLimit100win.obstacleClass obs = s.new obstacleClass(s.wxtotal, s.wztotal, 0, s.yscl, s.nzscale);
			obs.x = s.thing.x + aside;
			obs.y = s.thing.y;
			obs.boxw = boxw;
			obs.boxh = boxh;
			obs.distance0 = atPlane() + ahead;
			s.obstaclelist.list.add(obs);
			block.add(obs);
		});
		return block.get(0);
	}

	/** Clears the course so that only what a test places meets the plane. */
	void clearCourse() throws Exception {
		onSketch(() -> {
			s.fuellist.list.clear();
			s.obstaclelist.list.clear();
		});
	}

	/** Clears the course, so no fuel is taken and no block drains it, and flies to the goal. */
	void reachGoal(float fuel) throws Exception {
		clearCourse();
		onSketch(() -> {
			s.thing.fuelmeter = fuel;
			s.thing.distance = s.goaldist - 1;
		});
		await(() -> s.beforeStart);
		frames(2);
	}

	// ---------------------------------------------------------------- one test a job

	@Test
	void launchOpensTitleAtSavedLevelOneWithCourseAndSounds() throws Exception {
		launch();
		assertEquals(1280, s.width);
		assertEquals(720, s.height);
		assertTrue(s.beforeStart);
		assertEquals(1, s.gamelevel);
		assertFalse(s.fuellist.list.isEmpty());
		assertFalse(s.obstaclelist.list.isEmpty());
		assertTrue(s.sound.supported);
		for (Object player : new Object[] {s.sound.pi, s.sound.za, s.sound.pw1, s.sound.pw2, s.sound.pw3,
				s.sound.bm1})
			assertNotNull(player);
		assertEquals("1", saved());
	}

	@Test
	void levelButtonsChangeLevelRebuildCourseAndSave() throws Exception {
		launch();
		titleReady();
		Object course = s.obstaclelist;
		int goal = s.goaldist;
		click(LEVEL_UP10);
		await(() -> s.gamelevel == 11);
		frames(2);
		assertNotSame(course, s.obstaclelist);
		assertTrue(s.goaldist > goal);
		assertEquals("11", saved());
		click(LEVEL_DOWN1);
		await(() -> s.gamelevel == 10);
		click(LEVEL_UP1);
		await(() -> s.gamelevel == 11);
		click(LEVEL_DOWN10);
		await(() -> s.gamelevel == 1);
		frames(2);
		assertEquals("1", saved());
	}

	@Test
	void nextLaunchStartsAtTheLevelLastSaved() throws Exception {
		launch();
		titleReady();
		click(LEVEL_UP1);
		await(() -> s.gamelevel == 2);
		frames(2);
		s.dispose();
		launch();
		assertEquals(2, s.gamelevel);
	}

	@Test
	void startBeginsRunThatScrollsDrainsAndBeeps() throws Exception {
		launch();
		startRun();
		WovenLimit100win.fuelClass far = s.fuellist.list.get(s.fuellist.list.size() - 1);
		int z = far.z;
		await(() -> s.sound.pi.isPlaying());
		assertTrue(s.thing.distance > 100);
		assertTrue(s.predist > 0);
		assertTrue(far.z > z);
		assertTrue(s.thing.fuelmeter < 100);
	}

	@Test
	void keysAndDragSteerAndHeightSetsStatus() throws Exception {
		launch();
		startRun();
		clearCourse();
		int x = s.thing.x;
		press(PConstants.RIGHT);
		await(() -> s.thing.x > x + 50);
		release(PConstants.RIGHT);
		int y = s.thing.y;
		press(PConstants.UP);
		await(() -> s.thing.y < y - 50);
		await(() -> s.thing.status == 0);
		release(PConstants.UP);

		int x1 = s.thing.x;
		s.postEvent(mouse(MouseEvent.PRESS, new float[] {0.5f, 0.5f}));
		s.postEvent(mouse(MouseEvent.DRAG, new float[] {0.35f, 0.5f}));
		await(() -> s.thing.x < x1 - 50);
		assertTrue(s.mp.pushed);
		s.postEvent(mouse(MouseEvent.RELEASE, new float[] {0.35f, 0.5f}));
		await(() -> !s.mp.pushed);

		press(PConstants.DOWN);
		await(() -> s.thing.status == 2);
		await(() -> s.sound.za.isPlaying());
		release(PConstants.DOWN);
	}

	@Test
	void flyingIntoFuelCubeTakesItAndRefuels() throws Exception {
		launch();
		startRun();
		WovenLimit100win.fuelClass cube = cubeAtPlane(2, 50);
		await(() -> !s.fuellist.list.contains(cube));
		await(() -> s.sound.pw2.isPlaying());
		frames(2);
		assertTrue(s.thing.fuelmeter > 55 && s.thing.fuelmeter <= 60, "fuel " + s.thing.fuelmeter);
	}

	@Test
	void hittingObstacleTurnsRedAndDrainsFourTimes() throws Exception {
		launch();
		startRun();
		clearCourse();
		press(PConstants.UP);
		await(() -> s.thing.y == -975 && s.thing.status == 0);
		release(PConstants.UP);
		blockAtPlane(2000, 400, 0, 0);
		await(() -> s.thing.status == 2);
		await(() -> s.sound.za.isPlaying());
		float[] fuel = new float[4];
		onSketch(() -> {
			fuel[0] = s.thing.ms;
			fuel[1] = s.thing.fuelmeter;
		});
		frames(5);
		onSketch(() -> {
			fuel[2] = s.thing.ms;
			fuel[3] = s.thing.fuelmeter;
		});
		assertEquals(2, s.thing.status);
		assertEquals(4.0f, (fuel[1] - fuel[3]) / ((fuel[2] - fuel[0]) * s.fuelusescale), 0.01f);
	}

	@Test
	void lasersFireVolleysThatClearTheirLane() throws Exception {
		launch();
		startRun();
		clearCourse();
		space();
		await(() -> s.lazerlist.count == 1);
		assertEquals(3, s.lazerlist.list.size());
		await(() -> s.sound.bm1.isPlaying());
		// A block in the lane ahead is hit where it stands, not once the beam's near end has
		// passed it.
		WovenLimit100win.obstacleClass inLane = blockAtPlane(100, 100, 0, 3000);
		WovenLimit100win.obstacleClass aside = blockAtPlane(100, 100, 600, 3000);
		await(() -> !s.obstaclelist.list.contains(inLane));
		assertTrue(inLane.z < s.thing.z - 2950, "hit at " + inLane.z);
		assertTrue(s.obstaclelist.list.contains(aside));

		Thread.sleep(600);
		click(LAZER_LEFT);
		await(() -> s.lazerlist.count == 2);
		Thread.sleep(600);
		click(LAZER_RIGHT);
		await(() -> s.lazerlist.count == 3);
		assertFalse(s.mp.pushed);
	}

	@Test
	void reachingGoalClearsLevelRatesFuelAndSavesOnNextStart() throws Exception {
		launch();
		startRun();
		reachGoal(73);
		assertEquals("LEVEL 1 cleared!", s.clearstr);
		assertEquals("Excellent!!", s.goodstr);
		assertEquals(2, s.gamelevel);
		assertEquals("1", saved());
		startRun();
		assertEquals("2", saved());
		assertEquals("", s.clearstr);
	}

	@Test
	void emptyFuelEndsRunWithLevelUnchanged() throws Exception {
		launch();
		startRun();
		onSketch(() -> s.thing.fuelmeter = 0.01f);
		await(() -> s.beforeStart);
		assertEquals(1, s.gamelevel);
		assertEquals("", s.clearstr);
	}

	@Test
	void backButtonAbandonsRunThenQuitsFromTitle() throws Exception {
		CountDownLatch quit = new CountDownLatch(1);
		launch(new WovenLimit100win() {
			@Override
			public void exitActual() {
				quit.countDown();
			}
		});
		startRun();
		Object run = s.thing;
		await(() -> s.thing.distance > 50);
		click(BACK);
		await(() -> s.thing != run);
		frames(2);
		assertTrue(s.beforeStart);
		assertEquals(0, s.thing.distance);
		assertEquals(1, s.gamelevel);
		titleReady();
		click(BACK);
		assertTrue(quit.await(60, TimeUnit.SECONDS));
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	@Test
	void levelStaysWithin1To99() throws Exception {
		writeSaved("95");
		launch();
		assertEquals(95, s.gamelevel);
		titleReady();
		click(LEVEL_UP10);
		await(() -> s.gamelevel == 99);
		startRun();
		reachGoal(50);
		assertEquals("LEVEL 99 cleared!", s.clearstr);
		assertEquals(99, s.gamelevel);
		titleReady();
		for (int i = 0; i < 10; i++)
			click(LEVEL_DOWN10);
		await(() -> s.gamelevel == 1);
		frames(2);
		assertEquals("1", saved());
	}

	@Test
	void savedLevelOutside1To99GivesLevel1() throws Exception {
		for (String level : new String[] {"0", "100"}) {
			writeSaved(level);
			launch();
			assertEquals(1, s.gamelevel);
			s.dispose();
		}
		s = null;
	}

	@Test
	void titleClicksIgnoredForOneSecondAfterLaunchAndRunEnd() throws Exception {
		launch();
		onSketch(() -> click(LEVEL_UP1));
		frames(3);
		// A slow first frame may handle the click after the second is out: the click's init() then
		// set ms0, which tells when.
		assertTrue(s.gamelevel == 1 || s.ms0 - s.endms > 1000,
				"level " + s.gamelevel + " at " + (s.ms0 - s.endms) + " ms");

		startRun();
		onSketch(() -> {
			s.thing.fuelmeter = 0.01f;
			click(START);
		});
		await(() -> s.beforeStart);
		frames(3);
		assertTrue(s.beforeStart);
		startRun();
	}

	@Test
	void planeStaysInsideSideLimitsAndAboveGround() throws Exception {
		launch();
		startRun();
		clearCourse();
		press(PConstants.UP);
		await(() -> s.thing.y == -975);
		release(PConstants.UP);
		// At y -975 the side limits are 589..1995.
		press(PConstants.RIGHT);
		await(() -> s.thing.x == 1995);
		frames(5);
		assertEquals(1995, s.thing.x);
		release(PConstants.RIGHT);
		press(PConstants.LEFT);
		await(() -> s.thing.x == 589);
		frames(5);
		assertEquals(589, s.thing.x);
		release(PConstants.LEFT);
		// The ground is never lower than the flat floor at -479, and the plane stays at most 40 below it.
		press(PConstants.DOWN);
		await(() -> s.thing.status == 2);
		frames(20);
		assertTrue(s.thing.y <= -479 + 40, "y " + s.thing.y);
	}

	@Test
	void volleysAtMostSixAndMoreThan500msApart() throws Exception {
		launch();
		startRun();
		space();
		space();
		await(() -> s.lazerlist.count == 1);
		frames(2);
		assertEquals(1, s.lazerlist.count);
		for (int i = 2; i <= 7; i++) {
			Thread.sleep(600);
			space();
			frames(2);
		}
		assertEquals(6, s.lazerlist.count);
	}

	@Test
	void fuelIsCappedAt100() throws Exception {
		launch();
		startRun();
		WovenLimit100win.fuelClass cube = cubeAtPlane(3, 99);
		await(() -> !s.fuellist.list.contains(cube));
		frames(2);
		assertTrue(s.thing.fuelmeter > 95 && s.thing.fuelmeter <= 100, "fuel " + s.thing.fuelmeter);
	}

	@Test
	void goalRatingFollowsFuelLeft() throws Exception {
		launch();
		// Fuel drains a little in the last frame, so each value is 3 away from its bound.
		String[] ratings = {"", "Not bad.", "Good!"};
		float[] fuels = {27, 33, 53};
		for (int i = 0; i < ratings.length; i++) {
			startRun();
			reachGoal(fuels[i]);
			assertEquals(ratings[i], s.goodstr);
		}
	}
}
