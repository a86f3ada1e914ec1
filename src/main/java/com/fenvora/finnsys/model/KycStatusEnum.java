package com.fenvora.finnsys.model;

/**
 * KYC states as the KYC service and the session key "kyc_stat" spell them; compare with name().
 */
public enum KycStatusEnum {
    OK,
    ACCEPTED,
    SUBMITTED,
    UNKNOWN,
    FAILED,
    REJECTED
}
