package com.brilelin.android.data.model;

/**
 * Declares no fields or methods, so instances hold no state.
 */
public class PhoneNumber {
}
