package com.ibm.relm.productdefapi.productRename;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.productRename.nls.Messages;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and writes the custom texts for the product keywords. Each text is stored as a
 * configuration property named PREFIX plus the keyword name, next to a PREFIX plus "isDefault"
 * flag.
 */
public class ProductNameUtil {

    /**
     * An enumeration to align with the built-in terms "Product" and "Products" including the
     * substitutions depending on case and context.
     */
    public enum ProductKeyword {
        /**
         * keywordName is the map key and the property suffix, so it must stay unique. Every
         * constant added here becomes mandatory in validateNewNames and isDefaultName.
         */
        PRODUCT("Product", "Product"), //$NON-NLS-1$ //$NON-NLS-2$
        PRODUCTS("Products", "Products"), //$NON-NLS-1$ //$NON-NLS-2$
        PRODUCT_LC("product", "product"), //$NON-NLS-1$ //$NON-NLS-2$
        PRODUCTS_LC("products", "products"), //$NON-NLS-1$ //$NON-NLS-2$
        A_PRODUCT("Aproduct", "A product"), //$NON-NLS-1$ //$NON-NLS-2$
        A_PRODUCT_LC("aproduct", "a product"), //$NON-NLS-1$ //$NON-NLS-2$
        A_PRODUCTS_TC("aProduct", "a Product"), //$NON-NLS-1$ //$NON-NLS-2$
        THE_PRODUCT("Theproduct", "The product"), //$NON-NLS-1$ //$NON-NLS-2$
        THE_PRODUCT_LC("theproduct", "the product"), //$NON-NLS-1$ //$NON-NLS-2$
        THE_PRODUCT_TC("theProduct", "the Product"), //$NON-NLS-1$ //$NON-NLS-2$
        THE_PRODUCTS("Theproducts", "The products"), //$NON-NLS-1$ //$NON-NLS-2$
        THE_PRODUCTS_TC("theProducts", "the Products"), //$NON-NLS-1$ //$NON-NLS-2$
        THE_PRODUCTS_LC("theproducts", "the products"); //$NON-NLS-1$ //$NON-NLS-2$

        private final String keywordName;
        private final String defaultValue;

        ProductKeyword(String keywordName, String defaultValue) {
            this.keywordName = keywordName;
            this.defaultValue = defaultValue;
        }

        /**
         * The key of the enum.
         * 
         * @return the keyword name
         */
        public String getKeywordName() {
            return keywordName;
        }

        /**
         * The default value of the enum.
         * 
         * @return the default value
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Used to access the custom property name in {@link ProductNameUtil#PREFIX}.
         * 
         * @return the full property name
         */
        public String getPropertyName() {
            // For example, A_PRODUCT gives "com.ibm.relm.configure.productTerm.Aproduct".
            return new StringBuilder(PREFIX).append(keywordName).toString();
        }
    }

    private static final Logger log = Logger.getLogger(ProductNameUtil.class);

    private static final String PREFIX = "com.ibm.relm.configure.productTerm."; //$NON-NLS-1$

    /**
     * This flag is static and shared by every caller in the JVM. Only forceDefaultForTesting sets
     * it.
     */
    private static boolean FORCE_DEFAULT = false;

    /**
     * Used both as the field name in the POST body and as the suffix of the stored flag property.
     */
    static final String IS_DEFAULT = "isDefault";

    /**
     * Read-only lookup in the configuration properties. The custom names are only used when the
     * stored flag is false and every keyword has a value.
     * 
     * @return whether this is the default name for the product keyword
     */
    public static boolean isDefaultName() {
        if (FORCE_DEFAULT) {
            return true;
        }

        IConfigurationPropertiesService configService = ConfigUtil.getConfigurationPropertiesService();
        // Without a configuration service, the defaults apply.
        if (configService == null) {
            return true;
        }
        String defaultNameRaw = configService.getString(PREFIX + IS_DEFAULT);
        // If no flag was ever saved, the defaults apply.
        if (defaultNameRaw == null) {
            return true;
        }

        Boolean defaultName = Boolean.parseBoolean(defaultNameRaw);
        // Any stored value other than "true" is read as a request for custom names, but only a
        // complete set is honoured.
        if (!defaultName) {
            Map<String, String> names = getNames();
            boolean allValuesPresent = true;
            for (ProductKeyword keyword : ProductKeyword.values()) {
                // Only null counts as missing here. One missing keyword makes every keyword fall
                // back to its default, so custom and default texts are never mixed.
                if (names.get(keyword.keywordName) == null) {
                    allValuesPresent = false;
                }
            }
            if (allValuesPresent) {
                log.debug(Messages.getServerString("ProductRename.LookedUpValueFalse")); //$NON-NLS-1$
                return false;
            }
            // these should have at least some custom values
            log.debug("Missing some custom values for the term \"Product\". Default term will be used."); //$NON-NLS-1$
        }
        return true;
    }

    /**
     * Read-only lookup in the configuration properties. This returns whatever values are
     * saved in the properties.
     * 
     * @return the names of the product keywords
     */
    public static Map<String, String> getNames() {
        if (FORCE_DEFAULT) {
            return getDefaultNames();
        }
        IConfigurationPropertiesService service = ConfigUtil.getConfigurationPropertiesService();
        // Without a configuration service, the defaults apply.
        if (service == null) {
            return getDefaultNames();
        }
        Map<String, String> names = new HashMap<String, String>();
        for (ProductKeyword keyword : ProductKeyword.values()) {
            // Keywords with no stored property map to null. The returned map cannot be modified.
            names.put(keyword.getKeywordName(), service.getString(keyword.getPropertyName()));
        }
        return Collections.unmodifiableMap(names);
    }

    /**
     * Get the default value of each product keyword.
     * 
     * @return the default names
     */
    public static Map<String, String> getDefaultNames() {
        Map<String, String> names = new HashMap<String, String>();
        for (ProductKeyword keyword : ProductKeyword.values()) {
            names.put(keyword.getKeywordName(), keyword.getDefaultValue());
        }
        return Collections.unmodifiableMap(names);
    }

    /**
     * Validate a map of the new names. This checks the input values for null, empty strings, and
     * invalid characters.
     * 
     * @param names the map of (controlled vocabulary) names to the respective values
     * 
     * @throws MessageBoxException when the validation fails for any reason
     */
    static void validateNewNames(Map<String, String> names) {
        for (ProductKeyword productKeyword : ProductKeyword.values()) {
            String keywordValue = names.get(productKeyword.getKeywordName());
            // The first keyword, in enum order, that fails a check stops validation.
            if (keywordValue == null || keywordValue.isEmpty()) {
                MessageBoxException mbe = new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("ProductRename.MissingValue")) //$NON-NLS-1$
                        .setExplanation(Messages.getClientString("ProductRename.MissingValue$explanation")) //$NON-NLS-1$
                        .setUserAction(Messages.getClientString("ProductRename.MissingValue$useraction")); //$NON-NLS-1$
                log.error(mbe);
                throw mbe;
            }
            // The character class is $, {, } and backslash. The doubled escapes in the literal
            // become a single backslash in the regex.
            boolean illegalChars = keywordValue.matches(".*[${}\\\\].*"); //$NON-NLS-1$
            if (illegalChars) {
                // The message names the keyword by its default text, and the explanation quotes
                // the rejected value.
                MessageBoxException mbe = new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("ProductRename.InvalidCharacters", //$NON-NLS-1$
                        productKeyword.defaultValue))
                                .setExplanation(
                                        Messages.getClientString("ProductRename.InvalidCharacters$explanation", keywordValue)) //$NON-NLS-1$
                                .setUserAction(Messages.getClientString("ProductRename.InvalidCharacters$useraction")); //$NON-NLS-1$
                log.error(mbe);
                throw mbe;
            }
        }
    }

    /**
     * Restore the default values to the properties.
     */
    static void restoreDefaultNames() throws IOException {
        // Also writes the flag as true, so the stored texts equal the defaults.
        saveNames(getDefaultNames(), true);
    }

    /**
     * Save the current names ({@link RELMConfig#saveProperties(Map)}).
     */
    static void saveNames(Map<String, String> names, boolean isDefault) throws IOException {
        Map<String, String> properties = new HashMap<String, String>();
        for (ProductKeyword productKeyword : ProductKeyword.values()) {
            String keyword = productKeyword.getKeywordName();
            // Only enum keywords are copied. Other entries in names, such as isDefault, are not
            // stored under a keyword property.
            properties.put(productKeyword.getPropertyName(), names.get(keyword));
        }
        // The flag is saved in the same batch as the names.
        properties.put(PREFIX + IS_DEFAULT, Boolean.toString(isDefault));
        RELMConfig.saveProperties(properties);
    }

    public static void forceDefaultForTesting(boolean force) {
        FORCE_DEFAULT = force;
    }
}
