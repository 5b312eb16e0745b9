/*
 * Packages a list of view configurations as a content package with one XML file per view. File
 * names come from view ids and are made unique within the package. Each file's content is produced
 * from its view only when the package writes that file. The package name counts the views, and the
 * description stamps the current date and time in the thread's locale.
 */
package com.ibm.relm.explorer.service;

import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.relm.explorer.service.view.config.ViewConfig;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;
import com.ibm.relm.util.contentpackage.PackageFile;
import com.ibm.relm.util.contentpackage.PackageSource;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ViewPackageSource implements PackageSource
{
    private final List<ViewConfig> views;

    public ViewPackageSource(List<ViewConfig> views)
    {
        this.views = New.arrayList(views);
    }

    @Override
    public String getPackageDescription()
    {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
            LocaleContext.getFromThreadLocal());

        return NLS.bind(Messages.getClientString("ViewPackageSource.ViewsExportedOnDate"), //$NON-NLS-1$
            format.format(new Date()));
    }

    @Override
    public String getPackageName()
    {
        // For example, 0 views give 0_views, 1 gives 1_view, and 4 give 4_views.
        return NLS.bind("{0,choice,0#0_views|1#1_view|1<{0}_views}", views.size()); //$NON-NLS-1$
    }

    @Override
    public List<PackageFile> getPackageFiles()
    {
        List<PackageFile> viewFiles = New.arrayList(views.size());
        Set<String> usedNames = New.hashSet();

        for (ViewConfig view : views)
        {
            // Example: three views with id v become v.xml, v-1.xml and v-2.xml. The counter
            // restarts at 1 for each view, and the loop steps past every name already taken.
            String filename = view.getId() + ".xml"; //$NON-NLS-1$
            int i = 1;

            while (usedNames.contains(filename))
            {
                filename = view.getId() + "-" + (i++) + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Recording the chosen name lets later views with the same id pick the next free
            // suffix.
            usedNames.add(filename);
            viewFiles.add(new ViewXmlFile(filename, view));
        }

        return viewFiles;
    }

    private static class ViewXmlFile implements PackageFile
    {
        private final String filename;
        private final ViewConfig view;

        public ViewXmlFile(String filename, ViewConfig view)
        {
            this.filename = filename;
            this.view = view;
        }

        @Override
        public void writeToStream(OutputStream out)
        {
            try
            {
                // The XML is requested as UTF-8 and encoded with the same charset, so the declared
                // encoding matches the bytes written.
                String xml = view.getXmlString("UTF-8"); //$NON-NLS-1$
                out.write(xml.getBytes("UTF-8")); //$NON-NLS-1$
            }
            catch (RelmException e)
            {
                // A serialization error in the view becomes an error message box. Encoding and I/O
                // failures are wrapped in unchecked exceptions because writeToStream declares no
                // checked exceptions.
                throw new MessageBoxException(MessageBoxException.Type.ERROR, //
                    Messages.getClientString("QueryPackageSource.CouldNotSaveViewsContentPackage")) //$NON-NLS-1$
                    .setExplanation(e.getMessage());
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getName()
        {
            return filename;
        }
    }
}
