// Stand-in for Satin's Uniform2f: a two-float shader uniform; without a renderer, setting it has no effect.
package ladysnake.satin.api.managed.uniform;

public final class Uniform2f {
    public void set(float x, float y) {
    }
}
