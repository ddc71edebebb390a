/*
 * These tests check that the R classes agree with the resources the package ships. The first walks
 * every int field of each nested class of this package's R, requires lib.R to hold the same value,
 * and asks Resources for the name behind each id. The second scans the main sources for
 * R.type.name references and requires each one to resolve to a resource of exactly that name. Both
 * collect every mismatch in a list and assert it once, so one run reports them all.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The committed R classes are the only R: every id they give must name the resource the package
 * ships under that id, or the game draws, plays or inflates the wrong thing.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	private GameDriver game;
	private Resources resources;

	@Before
	public void setUp() {
		game = GameDriver.launch();
		resources = game.activity().getResources();
	}

	@After
	public void tearDown() {
		game.stop();
	}

	@Test
	public void everyShippedIdOfBothRClassesNamesItsOwnResource() throws Exception {
		List<String> wrong = new ArrayList<>();
		int shipped = 0;
		// Styleable is skipped because its int fields are attribute indices and its arrays hold
		// attribute ids, not resources of their own.
		for (Class<?> type : R.class.getClasses()) {
			if (type.getSimpleName().equals("styleable")) {
				continue;
			}
			// A nested type missing from lib.R throws ClassNotFoundException here, failing the
			// test outright.
			Class<?> libType = Class.forName("com.nordano.smileypops.lib.R$" + type.getSimpleName());
			for (Field field : type.getFields()) {
				if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
					continue;
				}
				int id = field.getInt(null);
				// A field missing from lib.R throws NoSuchFieldException instead of being reported
				// as a mismatch.
				assertEquals("lib.R." + type.getSimpleName() + "." + field.getName(), id,
						libType.getField(field.getName()).getInt(null));
				String name;
				try {
					// Ids that Resources cannot name are skipped and not counted; the shipped
					// count is only used to fail the test when none resolve at all.
					name = resources.getResourceName(id);
				} catch (Resources.NotFoundException e) {
					continue;
				}
				shipped++;
				// For example, R.drawable.settings_sound_off must resolve to
				// "com.nordano.smileypops:drawable/settings_sound_off".
				String expected = "com.nordano.smileypops:" + type.getSimpleName() + "/" + field.getName();
				if (!expected.equals(name)) {
					wrong.add(expected + " is " + name);
				}
			}
		}
		assertTrue("no id is shipped", shipped > 0);
		assertEquals("ids naming another resource", new ArrayList<String>(), wrong);
	}

	@Test
	public void everyResourceTheCodeNamesIsShipped() throws Exception {
		// The lookbehind rejects a word character or dot before R, so android.R.id.content is not
		// caught; "R.string.rateme_prompt" gives group 1 "string" and group 2 "rateme_prompt".
		Pattern use = Pattern.compile("(?<![\\w.])R\\.(drawable|raw|layout|string|style|id)\\.(\\w+)");
		TreeSet<String> used = new TreeSet<>();
		// The relative path resolves against the working directory, so the test must run from the
		// module root.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// Looping over a method reference to the stream's iterator lets readAllBytes throw its
			// checked IOException, which a lambda passed to forEach could not.
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java")
					&& !p.getFileName().toString().equals("R.java"))::iterator) {
				Matcher m = use.matcher(new String(Files.readAllBytes(file), "UTF-8"));
				while (m.find()) {
					used.add(m.group(1) + "/" + m.group(2));
				}
			}
		}
		// A floor that keeps the check below from passing with nothing to check if the path or
		// pattern stops matching.
		assertTrue("the code names fewer resources than it does", used.size() > 100);

		List<String> missing = new ArrayList<>();
		for (String resource : used) {
			// The TreeSet holds each type/name once, in sorted order;
			// "drawable/settings_sound_off" splits into the nested class name and the field name.
			String[] parts = resource.split("/");
			int id = Class.forName("com.nordano.smileypops.lib.R$" + parts[0]).getField(parts[1]).getInt(null);
			String name;
			try {
				name = resources.getResourceName(id);
			} catch (Resources.NotFoundException e) {
				// Unnamed ids are recorded rather than skipped, so they appear in the failure
				// list.
				name = "not shipped";
			}
			if (!name.equals("com.nordano.smileypops:" + resource)) {
				missing.add(resource + " is " + name);
			}
		}
		assertEquals("named in the code but not shipped", new ArrayList<String>(), missing);
	}
}
