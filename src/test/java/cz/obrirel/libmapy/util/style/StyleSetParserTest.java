/*
 * Feeds StyleSetParser.getStyles XML written to temporary files and checks the StyleSet it
 * returns. The first test expects both set elements in document order and the note element passed
 * over. It also expects the default chosen by the id in the default attribute, which supplies the
 * default map and poi file names. The second test expects null both for a set element that has a
 * child and for a path with no file.
 */
package cz.obrirel.libmapy.util.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyleSetParserTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Writes UTF-8 bytes so the accented style names reach the parser intact; the TemporaryFolder
	 * rule removes the files after each test.
	 */
	private String write(String xml) throws IOException {
		File file = mFolder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	@Test
	public void readsTheSetsAndTheDefault() throws Exception {
		String path = write("<sets default=\"photo\">\n"
				+ "  <set id=\"base\" name=\"Základní\" map=\"default_style.xml\" poi=\"default_poistyle.xml\"/>\n"
				+ "  <note>skipped</note>\n"
				+ "  <set id=\"photo\" name=\"Letecká\" map=\"ophoto_style.xml\" poi=\"default_poistyle.xml\"/>\n"
				+ "</sets>");

		StyleSet set = new StyleSetParser().getStyles(path);

		assertEquals(2, set.getStyles().size());
		assertEquals("Základní", set.getStyles().get(0).getName());
		assertEquals("photo", set.getDefaultStyle().getId());
		assertEquals("ophoto_style.xml", set.getDefaultMapStyle());
		assertEquals("default_poistyle.xml", set.getDefaultPoiStyle());
	}

	@Test
	public void aSetWithChildrenOrNoFileGivesNoStyles() throws Exception {
		String path = write("<sets default=\"base\"><set id=\"base\" map=\"a.xml\"><x/></set></sets>");

		assertNull(new StyleSetParser().getStyles(path));
		assertNull(new StyleSetParser().getStyles(path + ".missing"));
	}
}
