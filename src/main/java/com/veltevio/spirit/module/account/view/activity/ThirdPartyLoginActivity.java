/*
 * Adds nothing to LoginBaseActivity; all its behavior comes from that base class.
 */
package com.veltevio.spirit.module.account.view.activity;

public class ThirdPartyLoginActivity extends LoginBaseActivity {

}
