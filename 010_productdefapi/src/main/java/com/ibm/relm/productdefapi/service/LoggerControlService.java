/*
 * Lets a JFS admin read and change the log4j levels of a fixed list of five loggers used by the
 * product definition code. doGet returns one "name=level" line per logger in list order. doPost
 * reads "name=level" lines from the body, sets each named logger's level, and replies with the
 * same listing after the change. Both methods consume the request entity in a finally block.
 */
package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.StorageCache;
import com.ibm.relm.productdefapi.internal.UpgradeThread;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * RMPS front service for controlling loggers.
 */
public class LoggerControlService extends RmpsFrontService {

    /**
     * Loggers.
     */
    private static final List<Logger> LOGGERS = Arrays.asList(
            ProductDefinitionUtils.getLogger(), ProductDefinitionUtils.getQueryLogger(),
            ProductDefinitionUtils.getServiceCallLogger(),
            StorageCache.getLogger(), UpgradeThread.getLogger());

    /**
     * Constructor - initialize RMPS service.
     */
    public LoggerControlService() {
        // GET and POST use the same path, with GET for reading and POST for updating.
        registerRmpsService(Method.GET, "productdef", "logger");
        registerRmpsService(Method.POST, "productdef", "logger");
    }

    public void doGet(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
        try {
            // Reading levels needs the admin check as well, not only changing them.
            checkForJfsAdminUser(request);
            response.setStatusCode(200);
            response.setEntity(new StringEntity(getLoggerInfo()));
        } catch (UnsupportedEncodingException e) {
            throw new RmpsRuntimeException(e);
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    /**
     * Get the logger info to display.
     *
     * @return logger info
     */
    private String getLoggerInfo() {
        StringBuilder sb = new StringBuilder();
        for (Logger logger : LOGGERS) {
            // In log4j, getLevel returns only a level set directly on the logger, so an inherited
            // level appears as "null".
            Level level = logger.getLevel();
            String levelString;
            if (level == null) {
                levelString = "null";
            } else {
                levelString = level.toString();
            }
            sb.append(logger.getName()).append('=').append(levelString).append('\n');
        }

        return sb.toString();
    }

    public void doPost(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
        try {
            checkForJfsAdminUser(request);

            // The cast assumes a request that carries a body, as a POST does.
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

            if (entity == null) {
                throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, "Missing entity in request");
            }

            try {
                String contents = EntityUtils.toString(entity);

                // Set log levels based on request data.
                for (String line : contents.split("\n")) { //$NON-NLS-1$
                    String[] s = line.split("="); //$NON-NLS-1$
                    if (s.length == 2) {
                        // Trimming lets "name = level" and Windows line endings still match.
                        String packageName = s[0].trim();
                        String levelName = s[1].trim();
                        boolean foundPackage = false;
                        for (Logger logger : LOGGERS) {
                            if (logger.getName().equals(packageName)) {
                                foundPackage = true;
                                // log4j's Level.toLevel(String) returns DEBUG for an unrecognized
                                // name, so a misspelled level sets DEBUG.
                                Level level = Level.toLevel(levelName);
                                if (level != null) {
                                    logger.setLevel(level);
                                }
                                break;
                            }
                        }

                        // An unknown logger name fails the request with 400. Levels set by earlier
                        // lines in the same body stay in effect, so for "a=INFO" then "bad=WARN",
                        // logger a is already at INFO.
                        if (!foundPackage) {
                            throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST,
                                    "Unknown logger " + packageName); //$NON-NLS-1$
                        }
                    }
                }

                // The reply lists the levels after all lines have been applied.
                response.setStatusCode(200);
                response.setEntity(new StringEntity(getLoggerInfo()));
            } catch (IOException e) {
                throw new RmpsRuntimeException(e);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

}
