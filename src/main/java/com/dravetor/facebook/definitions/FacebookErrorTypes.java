/*
 * The categories FacebookAdapterError carries to tell a caller what kind of failure happened.
 */
package com.dravetor.facebook.definitions;

public enum FacebookErrorTypes { Authentication, Connectivity, FQL, FacebookError, ProcessingPendingRequest, Other };
