package kg.onlinetaxi.main.driver;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * Chat with the support service.
 */
public class TSChatActivity extends MyAppCompatActivity {
}
