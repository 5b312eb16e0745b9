/*
 * Checks that PackageEntity writes every PackageSource into one zip, each file under its own name,
 * plus a description.txt holding the descriptions. It also checks that the download header names
 * the file after all the sources. source builds a one-file PackageSource from strings, and entries
 * reads a zip back into a map from entry name to text, in entry order.
 */
package com.ibm.relm.util.contentpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.message.BasicHttpResponse;
import org.apache.http.HttpVersion;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class PackageEntityTest {

	/**
	 * Builds a source with a single file whose bytes are the UTF-8 encoding of content; an
	 * IOException from the stream is rethrown as IllegalStateException.
	 */
	private static PackageSource source(final String name, final String description, final String fileName, final String content) {
		return new PackageSource() {
			public List<PackageFile> getPackageFiles() {
				return Collections.<PackageFile>singletonList(new PackageFile() {
					public String getName() {
						return fileName;
					}

					public void writeToStream(OutputStream out) {
						try {
							out.write(content.getBytes(StandardCharsets.UTF_8));
						} catch (IOException e) {
							throw new IllegalStateException(e);
						}
					}
				});
			}

			public String getPackageDescription() {
				return description;
			}

			public String getPackageName() {
				return name;
			}
		};
	}

	private static Map<String, String> entries(byte[] zip) throws IOException {
		Map<String, String> entries = new LinkedHashMap<String, String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8);
		// IOUtils.toString reads only up to the end of the current entry, so each map value is
		// exactly one file's text.
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		return entries;
	}

	@Test
	public void everySourceGoesIntoOneZipWithTheDescriptionsAndTheDownloadIsNamedAfterAllSources() throws Exception {
		PackageEntity entity = new PackageEntity(Arrays.asList(source("groupings", "Config groupings", "groupings.rdf", "<g/>"),
				source("enumerations", "Enumerations", "enumerations.rdf", "<e/>")));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		entity.writeTo(zip);

		Map<String, String> entries = entries(zip.toByteArray());
		assertEquals("<g/>", entries.get("groupings.rdf"));
		assertEquals("<e/>", entries.get("enumerations.rdf"));
		assertTrue(entries.get("description.txt"), entries.get("description.txt").contains("Config groupings"));
		assertTrue(entries.get("description.txt"), entries.get("description.txt").contains("Enumerations"));

		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		entity.addDownloadHeaders(response);
		String disposition = response.getFirstHeader("Content-Disposition").getValue();
		// The name joins the package names with underscores and adds a date-time stamp before
		// .zip, for example groupings_enumerations_ followed by a year-month-day, T and the time.
		// The pattern checks the shape of the date part only.
		assertTrue(disposition, disposition.matches("attachment; filename=\"groupings_enumerations_\\d{4}-\\d\\d-\\d\\dT.*\\.zip\""));
	}
}
