package com.torralio.gcmeter;

/**
 * Only its name is used: it names the logger that BmdtProfile logs under.
 */
public class BmdtUltra2 {
}
