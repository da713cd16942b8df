/*
 * Contract for a config object: validate corrects its values, save writes them; the defaults
 * manager calls them in that order.
 */
package lorvalin.compoundv.config;

public interface LivePowerConfig {
    void validate();
    void save();
}
