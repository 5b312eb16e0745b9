package com.ibm.relm.le.service.manager;

/**
 * The kinds of node in a lifecycle element tree.
 */
public enum NodeType
{
    ROOT,
    FOLDER,
    ELEMENT
}
