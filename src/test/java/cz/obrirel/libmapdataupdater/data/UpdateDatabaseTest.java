/*
 * Exercises UpdateDatabase under Robolectric. Each test opens a writable database on the
 * application context in setUp and closes it in tearDown, so no handle outlives a test. The tests
 * insert component updates built by the update and file helpers. They then read rows back with
 * list and getUpdatePartSize. One test checks that a newer update of the same component displaces
 * the older one with its parts and files. The other checks that an insert failing on one file
 * leaves no rows and no open transaction behind.
 */
package cz.obrirel.libmapdataupdater.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateDatabaseTest {

	private UpdateDatabase mDb;

	@Before
	public void setUp() {
		mDb = new UpdateDatabase();
		mDb.openWritable(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	/** A new update of a component replaces the old one with its parts and files (cascade). */
	@Test
	public void newUpdateOfComponentReplacesOldPartsAndFiles() {
		// The first update brings files of 23 and 22 and the second a single file of 25. Both come
		// from the same helper with component currentMap, so the row counts below tell whether
		// anything of the first update survived.
		assertTrue(mDb.insertComponentUpdate(update("3;0", file("/praha.map", 23), file("/brno.map", 22))));
		assertTrue(mDb.insertComponentUpdate(update("3;1", file("/praha.map", 25))));

		ArrayList<ComponentUpdate> updates = mDb.list(ComponentUpdate.class, null);
		assertEquals(1, updates.size());
		assertEquals("3;1", updates.get(0).getVersion());
		assertEquals(ComponentUpdate.UPDATE_STATE_NEW, updates.get(0).getUpdateState());
		ArrayList<UpdatePart> parts = mDb.list(UpdatePart.class, null);
		assertEquals(1, parts.size());
		assertEquals(updates.get(0).getColumnId(), parts.get(0).getUpdateId());
		assertEquals(1, mDb.list(UpdateFile.class, null).size());
		// Expects 25, the size of the only file the second update brought; sizes 23 or 22 from the
		// first update must not show up here.
		assertEquals(25, mDb.getUpdatePartSize(parts.get(0).getColumnId()));
	}

	/** A file that can't be inserted rolls the update back and leaves the database usable. */
	@Test
	public void failedFileInsertRollsBackAndEndsTheTransaction() {
		UpdateFile noHash = file("/ostrava.map", 21);
		// The null hash is what makes this second file's insert throw IllegalArgumentException.
		// The first file is valid, so the rollback has to undo rows already written in the same
		// call.
		noHash.setHash(null);
		try {
			mDb.insertComponentUpdate(update("3;0", file("/praha.map", 23), noHash));
			fail("a file without a hash was inserted");
		} catch (IllegalArgumentException expected) {
		}

		// Checked on the underlying SQLiteDatabase, so a transaction left open by the failed
		// insert would show up here.
		assertFalse(mDb.getSQLiteDatabase().inTransaction());
		assertEquals(0, mDb.list(ComponentUpdate.class, null).size());
		assertEquals(0, mDb.list(UpdateFile.class, null).size());
		// A later insert succeeding shows the connection still works after the failure.
		assertTrue(mDb.insertComponentUpdate(update("3;1", file("/praha.map", 25))));
	}

	/**
	 * Builds one update of component currentMap with a single part named cz holding the given
	 * files. Only the version and the files vary between calls, so every call describes the same
	 * component, and the size stays 45 whatever the files add up to.
	 */
	private static ComponentUpdate update(String version, UpdateFile... files) {
		UpdatePart part = new UpdatePart();
		part.setName("cz");
		part.setBaseUrl("http://mapdata.update.example/currentMap/");
		part.setFiles(files);
		ComponentUpdate update = new ComponentUpdate();
		update.setComponent("currentMap");
		update.setUpdateType(ComponentUpdate.UPDATE_TYPE_MAJOR);
		update.setVersion(version);
		update.setSize(45);
		update.setUpdateParts(Arrays.asList(part));
		return update;
	}

	/**
	 * Every file gets hash "0" so it is accepted; a test clears the hash when it needs an insert
	 * to fail.
	 */
	private static UpdateFile file(String name, long size) {
		UpdateFile file = new UpdateFile();
		file.setName(name);
		file.setHash("0");
		file.setSize(size);
		return file;
	}
}
