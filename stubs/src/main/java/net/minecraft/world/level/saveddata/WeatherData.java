// Stand-in for Minecraft's weather state of a level (held by the server level).
package net.minecraft.world.level.saveddata;

public class WeatherData extends SavedData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public void setClearWeatherTime(int ticks) {
        this.clearWeatherTime = ticks;
        setDirty();
    }

    public int getRainTime() {
        return rainTime;
    }

    public void setRainTime(int ticks) {
        this.rainTime = ticks;
        setDirty();
    }

    public int getThunderTime() {
        return thunderTime;
    }

    public void setThunderTime(int ticks) {
        this.thunderTime = ticks;
        setDirty();
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
        setDirty();
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
        setDirty();
    }
}
