package com.pelvaro.mdx.sdk;

/**
 * The kind of account the enrolment agent manages this device and app with.
 */
public class AccountInfo {

    public enum ACCOUNT_TYPE { Unknown, MDX, MDM, MDM_MDX }

    public ACCOUNT_TYPE m_AccountType = ACCOUNT_TYPE.Unknown;
}
