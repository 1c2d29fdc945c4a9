/*
 * Two identifiers for the kind of device ID in use.
 */
package com.amplitude.api;

enum DeviceIdType {
    ADVERTISING_ID,
    APP_SET_ID
}
