package tutorial;

/**
 * チュートリアルの進行を変化させないステップ。
 */
public abstract class IdleStep extends NoOpStep { }
