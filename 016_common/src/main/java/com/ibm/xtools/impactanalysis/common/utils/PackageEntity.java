/*
 * An HTTP entity that writes one or more package sources as a single zip archive. writeTo adds
 * each source's files as entries, in source order and then list order. It then adds a
 * description.txt entry and sets a zip comment, both holding all descriptions joined by blank
 * lines. addDownloadHeaders names the download after the joined package names plus a timestamp.
 * getContent returns null and the entity is not repeatable, so one call to writeTo is the way to
 * get its bytes.
 */
package com.ibm.xtools.impactanalysis.common.utils;

import com.ibm.team.jfs.app.http.util.DateFormatterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

public class PackageEntity extends AbstractHttpEntity
{

    /**
     * This is a copy of the constructor's list, so later changes to the caller's list don't affect
     * the archive.
     */
    private final List<PackageSource> sources;

    {
        // The instance initializer sets the content type before the body of either constructor
        // runs.
        contentType = new BasicHeader("Content-Type", "application/octet-stream");
    }

    public PackageEntity(List<PackageSource> sources)
    {
        // At least one source is expected, but this check only runs when assertions are enabled.
        assert sources.size() >= 1;
        this.sources = new ArrayList<PackageSource>(sources);
    }

    public PackageEntity(PackageSource source)
    {
        this(Collections.singletonList(source));
    }

    public boolean isRepeatable()
    {
        return false;
    }

    public long getContentLength()
    {
        // -1 means the length is unknown, since the zip size is only known after writing.
        return -1;
    }

    public InputStream getContent() throws IOException, IllegalStateException
    {
        return null; // unsupported
    }

    public boolean isStreaming()
    {
        return false;
    }

    public void writeTo(OutputStream out) throws IOException
    {
        String newline = System.getProperty("line.separator");

        ZipOutputStream zipOut = new ZipOutputStream(out);
        try {
            StringBuilder allComments = new StringBuilder();

            for (PackageSource packageSource : sources) {
                String description = packageSource.getPackageDescription();
                // Descriptions are separated by two line separators, giving a blank line, with
                // nothing before the first.
                if (allComments.length() != 0) {
                    allComments.append(newline);
                    allComments.append(newline);
                }
                allComments.append(description);
                
                // Each source writes its files in list order.
                for (Object pf : packageSource.getPackageFiles()) {
                    PackageFile packageFile = (PackageFile)pf;
                    // If an entry name repeats, across sources or within one, or equals
                    // description.txt, putNextEntry throws a ZipException.
                    ZipEntry groupingEntry = new ZipEntry(packageFile.getName());
                    zipOut.putNextEntry(groupingEntry);
                    packageFile.writeToStream(zipOut);
                    zipOut.closeEntry();
                }
            }

            // The descriptions are written as one entry (a zip holds each name once), as UTF-8
            // regardless of the platform charset.
            ZipEntry descriptionEntry = new ZipEntry("description.txt");
            zipOut.putNextEntry(descriptionEntry);
            zipOut.write(allComments.toString().getBytes("utf-8"));
            zipOut.closeEntry();

            // The same text is also stored as the archive comment, and setComment rejects text
            // longer than 0xFFFF bytes.
            zipOut.setComment(allComments.toString());
            zipOut.finish();
            out.flush();
        } finally {
            // Closing the zip stream also closes the caller's output stream.
            zipOut.close();
        }

    }

    public void addDownloadHeaders(HttpResponse response)
    {
        String filename = getPackageNameWithExtension();
        response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", filename));
        response.addHeader("Cache-Control", "max-age=0");
    }

    private String getPackageNameWithExtension()
    {
        StringBuilder names = new StringBuilder();

        for (PackageSource source : sources) {
            if (names.length() != 0) {
                names.append("_");
            }

            names.append(source.getPackageName());
        }

        String isoDate = DateFormatterUtil.formatTimeISO8601(new Date());
        // For sources named a and b, the result is a_b_ followed by the ISO-8601 time and .zip.
        String finalName = String.format("%s_%s.zip", names, isoDate);
        return finalName;
    }

}
