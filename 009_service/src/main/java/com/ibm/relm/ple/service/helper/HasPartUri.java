package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.Uri;

/**
 * Something that can provide a part URI.
 */
public interface HasPartUri {

    /**
     * @return the part URI
     */
    Uri partUri();
}
