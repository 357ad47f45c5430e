/*
 * Operations for driving a game: lifecycle control, volume, speed and difficulty settings,
 * messages and notices, elapsed time, and saving or loading its state.
 */
package unnamed;

public interface GameControl
{
    public void start2();

    public boolean isRunning();

    public void pause();

    public void resume();

    public void stop();

    public void setVolume(final int vol);

    public void setMessage(final String message);

    public void reset();

    public void setSpeed(final int playSpeedFactor);

    public void setDifficulty(final int diff);

    public void dismissNotice();

    public long elapsedMillis();

    public void save();

    public void load();
}
