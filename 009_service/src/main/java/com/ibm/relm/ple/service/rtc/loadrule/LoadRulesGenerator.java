/*
 * Renders load rules XML for an RTC stream with a StringTemplate group. The public generate turns
 * each direct component baseline of an RtcStream into a Component, wraps them in a Stream and
 * passes that to the package-level generate, which fills the sourceControlLoadRule template with
 * the stream and the current time. forUserTemplate chooses the template. It makes sure a copy
 * exists at scm/load_rules.stg under the application config directory, seeding it from the bundled
 * default the first time. It falls back to the bundled default whenever no such copy can be
 * provided.
 */
package com.ibm.relm.ple.service.rtc.loadrule;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.RtcComponentBaseline;
import com.ibm.relm.ple.service.rtc.RtcStream;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.New;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.stringtemplate.v4.DateRenderer;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;

/**
 * Generate load rules XML from a stream.
 */
public class LoadRulesGenerator {
    private static final Logger log = Logger.getLogger(LoadRulesGenerator.class);
    private static final String DEFAULT_LOAD_RULES_STG = "default_load_rules.stg";
    private final STGroupFile stGroup;

    /**
     * @param stGroupLocation location do a StringTemplate file containing load rules template.
     */
    LoadRulesGenerator(URL stGroupLocation) {
        // Both delimiters are '$', so template expressions are written as $stream$ rather than
        // with angle brackets; the file is read as UTF-8.
        stGroup = new STGroupFile(stGroupLocation, "utf-8", '$', '$');
        // Registering these renderers lets format options in the template apply to String and Date
        // attributes, such as currentTime.
        stGroup.registerRenderer(String.class, new StringRenderer());
        stGroup.registerRenderer(Date.class, new DateRenderer());
    }

    /**
     * Generate load rules for a {@link Stream}.
     * @param stream
     * @return load rules XML for {@code stream}.
     */
    String generate(Stream stream) {
        // The group must define a template named sourceControlLoadRule; it receives two
        // attributes, currentTime and stream.
        ST st = stGroup.getInstanceOf("sourceControlLoadRule");
        st.add("currentTime", new Date(System.currentTimeMillis()));
        st.add("stream", stream);
        // Rendering uses the locale held for the current thread, which the renderers apply when
        // formatting values such as currentTime.
        return st.render(LocaleContext.getFromThreadLocal());
    }

    /**
     * Generate load rule for a RTC stream.
     * @param rtcStream the RTC stream.
     * @return Load rules for {@code rtcStream}.
     */
    public String generate(RtcStream rtcStream) {
        // Only the stream's direct baselines become components, in the order returned; an empty
        // list yields a Stream with no components.
        List<RtcComponentBaseline> rtcComponents = rtcStream.getDirectBaselines();
        List<Component> components = New.arrayList(rtcComponents.size());
        for (RtcComponentBaseline rtcComponent : rtcComponents) {
            Component component = new Component(
                    rtcComponent.getComponentName(),
                    rtcComponent.getComponentUuid(),
                    rtcComponent.getBaselineName(),
                    rtcComponent.getBaselineUuid(),
                    rtcComponent.getPathInProductTree());
            components.add(component);
        }

        Stream stream = new Stream(
                rtcStream.getName(),
                rtcStream.getUuid(),
                components);
        return generate(stream);
    }

    /**
     * Returns the user template file, creating it from the bundled default when it is absent.
     * Returns null when there is no RELMConfig instance or any IO step fails; callers treat null
     * as a signal to use the bundled default.
     */
    private static File installDefaulLoadRulesTemplate() {
        try {
            RELMConfig config = RELMConfig.getInstance();
            if (config == null) {
                return null;
            }

            // Ensure the directory exist.
            File conf = config.getApplicationContext().getAppContextConfigDir();
            File scm = new File(conf, "scm");
            // Throws only when the scm directory is missing and cannot be created.
            if (!scm.exists() && !scm.mkdirs()) {
                throw new IOException(Messages.getServerString("LoadRulesGenerator.FailedToCreateScmDir"));
            }
            File userTemplateFile = new File(conf, "scm/load_rules.stg");

            // Create the file exclusively. If it already exists, just return it.
            if (!userTemplateFile.createNewFile()) {
                // An existing file, including any edits made to it, is returned as is and never
                // overwritten.
                return userTemplateFile;
            }

            InputStream defaultTemplate = null;
            OutputStream userTemplate = null;
            // copied becomes true only after the whole copy succeeds; otherwise the finally block
            // deletes the half-written file, so a later call finds no file and retries the copy
            // instead of returning a partial template.
            boolean copied = false;
            try {
                defaultTemplate = LoadRulesGenerator.class.getResourceAsStream(DEFAULT_LOAD_RULES_STG);
                userTemplate = new FileOutputStream(userTemplateFile);
                IOUtils.copy(defaultTemplate, userTemplate);
                copied = true;
            } finally {
                // Both streams are closed whether or not the copy succeeded, and close errors are
                // ignored so they cannot mask the copy outcome.
                IOUtils.closeQuietly(defaultTemplate);
                IOUtils.closeQuietly(userTemplate);
                if (!copied) {
                    userTemplateFile.delete();
                }
            }

            return userTemplateFile;
        } catch (IOException e) {
            // IO failures are logged and mapped to null, so forUserTemplate falls back to the
            // default template rather than failing.
            log.error(Messages.getServerString("LoadRulesGenerator.LoadRuleFailedToLoad"), e);
            return null;
        }
    }

    /**
     * @return LoadRulesGenerator instance using the user-defined load rules template.
     */
    public static LoadRulesGenerator forUserTemplate() {
        try {
            File userLoadRulesTemplate = installDefaulLoadRulesTemplate();
            // A null file means no user template could be provided, so the bundled default is used
            // instead.
            return userLoadRulesTemplate == null
                    ? forDefaultTemplate()
                    : new LoadRulesGenerator(userLoadRulesTemplate.toURI().toURL());
        } catch (MalformedURLException e) {
            // toURL fails only for a URI it cannot express as a URL; the failure is logged at
            // debug level and the default template is used.
            log.debug("Failed to read load_rules.stg.", e);
            return forDefaultTemplate();
        }
    }

    /**
     * @return LoadRulesGenerator instance the default load rules template.
     */
    private static LoadRulesGenerator forDefaultTemplate() {
        // Loads the same classpath resource, next to this class, that seeds the user copy.
        URL defaultUrl = LoadRulesGenerator.class.getResource("default_load_rules.stg");
        return new LoadRulesGenerator(defaultUrl);
    }

}
