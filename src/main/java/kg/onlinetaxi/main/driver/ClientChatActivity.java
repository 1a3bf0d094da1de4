package kg.onlinetaxi.main.driver;

import kg.onlinetaxi.includes.model.MyAppCompatActivity;

/**
 * Chat with the client of the current order.
 */
public class ClientChatActivity extends MyAppCompatActivity {
}
