package com.solvilio.dataman.sdk;

/**
 * The kinds of result a reader sends after a read. Each takes one bit of the result-type mask, in
 * the order declared here (READ_STRING is 1, READ_XML 2, ...).
 */
public enum ResultType {
    READ_STRING,
    READ_XML,
    XML_STATISTICS,
    IMAGE,
    IMAGE_GRAPHICS,
}
