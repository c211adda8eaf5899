package by.peltelin.softwarecashdesk.config;

import java.util.List;

/**
 * The CRLs the revocation server offers, in the order they are downloaded.
 */
public interface RevocationServerConfigInterface {

    List<CrlConfig> getCrlConfigs();
}
