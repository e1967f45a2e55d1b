package ball;

/**
 * 屏幕基类
 * 提供屏幕的基本功能和属性
 */
abstract class ScreenBase {
    /**
     * 屏幕X坐标
     */
    protected int x = 0;
    
    /**
     * 屏幕Y坐标
     */
    protected int y = 0;
    
    /**
     * 屏幕宽度
     */
    protected int width = 0;
    
    /**
     * 屏幕高度
     */
    protected int height = 0;
    
    /**
     * 屏幕状态
     */
    protected byte state = 0;
    
    /**
     * 状态时间
     */
    protected long stateTime = 0;

    /**
     * 获取屏幕状态
     * @return 屏幕状态
     */
    public final synchronized byte getState() {
        return this.state;
    }

    /**
     * 设置屏幕状态
     * @param state 屏幕状态
     */
    public synchronized void setState(byte state) {
        // Every state change restarts stateTime. Timed transitions such as the pause timeout count
        // from the moment of the change.
        this.state = state;
        this.stateTime = 0L;
    }

    /**
     * 设置屏幕边界
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     */
    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
