/*
 * Collects the qualified property names, each a prefix and a local name, that the PLE services use
 * as predicates on product definition resources. Interface fields are implicitly public static
 * final, so these are shared constants.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.productdefapi.Qname;

public interface PlePredictates {

	/**
	 * The constant's name marks it as deprecated; it is still defined under the "pd_ext" prefix
	 * like the others.
	 */
	public static final Qname DEPRECATED_RESERVED_FOR_RTC = new Qname("pd_ext", "reservedForRtc");
	
	public static final Qname RTC_STREAM_PREDICATE = new Qname("pd_ext", "rtcStream");
	public static final Qname RTC_TITLE_PREDICATE = new Qname("pd_ext", "rtcTitle");
	public static final Qname RTC_BASELINE_NAME = new Qname("pd_ext", "rtcBaselineName");
	public static final Qname RTC_COMPONENT_PREDICATE = new Qname("pd_ext", "rtcComponent");
	public static final Qname RTC_BASELINE_PREDICATE = new Qname("pd_ext", "rtcBaseline");
	public static final Qname RTC_BASELINE_CREATION_TIME = new Qname("pd_ext", "baselineCreationTime");
	public static final Qname CONDITION_VARIABLES_PREDICATE = new Qname("pd_ext", "conditionVariables");
	public static final Qname CONDITION_PREDICATE = new Qname("pd_ext", "condition");

	public static final Qname LAST_RTC_BASELINES_JSON = new Qname("pd_ext", "lastRtcBaselinesJson");
	
	public static final Qname RTC_SERVER = new Qname("pd_ext", "rtcServer");
	public static final Qname ORIGINAL_RTC_STREAM = new Qname("pd_ext", "originalRtcStream");
	public static final Qname ORIGINAL_RTC_STREAM_NAME = new Qname("pd_ext", "originalRtcStreamName");

	/**
	 * This is the only predicate under the "vvc" prefix; every other constant here uses "pd_ext".
	 */
	public static final Qname VVC_GLOBAL_CONFIGURATION = new Qname("vvc", "config");

}
