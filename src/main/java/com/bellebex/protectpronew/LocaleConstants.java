package com.bellebex.protectpronew;

final class LocaleConstants 
{
	/**
	 * Throwing blocks instantiation even through reflection.
	 */
	private LocaleConstants() 
	{
		throw new UnsupportedOperationException(String.format("%s(): This class is non-instantiable", getClass().getSimpleName()));
	}



	
	/**
	 * Action and extra keys; senders and receivers must use these exact strings.
	 */
	static final String LOCALE_ACTION_UNLOCK = "protect_unlock";
	static final String LOCALE_ACTION_PROFILE = "protect_profile";
	static final String LOCALE_ACTION_SET_ALWAYS = "protect_always";
	static final String LOCALE_ACTION_SET_NON_ALWAYS = "protect_not_always";
	static final String LOCALE_ACTION_ENABLE = "protect_enable";
	static final String LOCALE_EXTRA_PROFILE_ID = "protect_extra_profile";
	static final String LOCALE_ACTION = "protect_action";
	static final String LOG_TAG = "carrot";
}
