// Stand-in for Satin's Uniform1f: a float shader uniform; without a renderer, setting it has no effect.
package ladysnake.satin.api.managed.uniform;

public final class Uniform1f {
    public void set(float value) {
    }
}
