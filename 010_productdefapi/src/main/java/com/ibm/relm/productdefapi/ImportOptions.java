/*
 * Holds one import setting, whether to generate new identifiers, which defaults to false.
 */
package com.ibm.relm.productdefapi;

public class ImportOptions {
  private boolean generateNewIdentifiers = false;

  /**
   * Returns this so setter calls can be chained.
   */
  public ImportOptions setGenerateNewIdentifiers(boolean shouldGenerateNewIdentifiers) {
    this.generateNewIdentifiers = shouldGenerateNewIdentifiers;
    return this;
  }

  public boolean isGenerateNewIdentifiers() {
    return generateNewIdentifiers;
  }
  
  @Override
  public String toString(){
    String formateTemplate = "ImportOptions(generateNewIdentifiers=%s)";
    // Gives e.g. "ImportOptions(generateNewIdentifiers=true)".
    return String.format(formateTemplate,Boolean.toString(generateNewIdentifiers));
  }
}
