/*
 * Pairs a public int value with a public int position.
 */
package com.gartenix.slickjob.core.cron;

class ValueSet {
	public int value;
	public int pos;
}
