package kr.ixvito.bigplayplus.activity;

/**
 * Named only by BaseActivity's finish receiver; nothing starts it.
 */
public class WebIntroActivity extends BaseActivity {
}
