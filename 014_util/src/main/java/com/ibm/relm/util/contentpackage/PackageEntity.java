/*
 * Streams one or more package sources to an HTTP response as one zip archive. Each source's files
 * become entries in list order, and the descriptions are joined, with a blank line between them,
 * into a description.txt entry and the zip comment. addDownloadHeaders names the download after
 * the joined package names plus a timestamp.
 */
package com.ibm.relm.util.contentpackage;

import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * An Http entity representing one or more packages.
 */
public class PackageEntity extends AbstractHttpEntity
{
   private final List<PackageSource> sources;

   public PackageEntity(List<PackageSource> sources)
   {
      contentType = new BasicHeader("Content-Type", "application/octet-stream");
      // At least one source is expected; an empty list would still produce a zip holding only an
      // empty description.txt.
      assert sources.size() >= 1;
      this.sources = New.arrayList(sources);
   }

   public PackageEntity(PackageSource source)
   {
      this(Collections.singletonList(source));
   }

   @Override
   public boolean isRepeatable()
   {
      return false;
   }

   @Override
   public long getContentLength()
   {
      // A negative length tells HttpClient the size is unknown, since the zip is built while
      // writing.
      return -1;
   }

   @Override
   public InputStream getContent() throws IOException, IllegalStateException
   {
      return null;
   }

   @Override
   public void writeTo(OutputStream out) throws IOException
   {
      final String newline = System.getProperty("line.separator");
      ZipOutputStream zipOut = new ZipOutputStream(out);
      try {
         StringBuilder allComments = new StringBuilder();

         for (PackageSource source : sources) {
            String description = source.getPackageDescription();

            // The separator goes only between descriptions, so two sources give the first
            // description, two line separators, then the second.
            if (allComments.length() != 0) {
               allComments.append(newline);
               allComments.append(newline);
            }

            allComments.append(description);

            for (PackageFile file : source.getPackageFiles()) {
               ZipEntry groupingEntry = new ZipEntry(file.getName());
               // Entry names are used as given; a name repeated across files or sources makes
               // putNextEntry throw ZipException.
               zipOut.putNextEntry(groupingEntry);
               file.writeToStream(zipOut);
               zipOut.closeEntry();
            }
         }

         // The descriptions are written as one UTF-8 entry (a zip holds each name once); all descriptions together form the zip comment.
         ZipEntry descriptionEntry = new ZipEntry("description.txt");
         zipOut.putNextEntry(descriptionEntry);
         zipOut.write(allComments.toString().getBytes("utf-8"));
         zipOut.closeEntry();

         zipOut.setComment(allComments.toString());
         // finish completes the archive before the underlying stream is flushed, and close in the
         // finally block also closes out.
         zipOut.finish();
         out.flush();
      }
      finally {
         zipOut.close();
      }
   }

   @Override
   public boolean isStreaming()
   {
      return false;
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
      // Sources named a and b give a_b_, then the formatted current time, then .zip.
      String finalName = String.format("%s_%s.zip", names, isoDate);
      return finalName;
   }
}
