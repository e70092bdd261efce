package com.solberix.custom;

import com.solberix.utils.SuperActivity;

/**
 * Base of the chat screens.
 */
public class CustomChatActivity extends SuperActivity {
}
