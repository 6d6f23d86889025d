/*
 * Builds the model from a HOCON config. The constructor resolves the config and turns every key
 * under entities into an entity whose attributes merge those inherited through "from". It derives
 * each attribute's read target and serializer from its proxy and scheme settings, then reads every
 * family under attributeFamilies. The Builder decides which Validate checks run; FAMILIES runs
 * last, once entities and families are both read. Bad input surfaces as IllegalArgumentException
 * or as the config library's own exceptions.
 */
package cz.o2.proxima.repository;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValueType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Repository read from the "entities" and "attributeFamilies" sections of a config.
 */
public class ConfigRepository extends Repository {

  /**
   * Creates the repository from a config, running the chosen checks.
   */
  public static class Builder {

    private final Config config;
    private List<Validate> validations;

    /**
     * The built repository runs every check.
     */
    public static Builder of(Config config) {
      return new Builder(config).withValidate(Validate.values());
    }

    /**
     * The built repository runs no check unless withValidate names it.
     */
    public static Builder ofTest(Config config) {
      return new Builder(config);
    }

    private Builder(Config config) {
      this.config = config;
      // Until withValidate is called no check runs, which is what ofTest relies on.
      this.validations = List.of();
    }

    /**
     * Runs exactly the given checks.
     */
    public Builder withValidate(Validate... validations) {
      // Replaces rather than adds to the earlier choice; with no arguments it turns every check
      // off.
      this.validations = Arrays.asList(validations);
      return this;
    }

    public ConfigRepository build() {
      return new ConfigRepository(config, validations);
    }

  }

  /**
   * Serializers by scheme name, the part of a scheme before any ':'.
   */
  private static final Map<String, ValueSerializer<?>> SCHEMES = Map.of(
      "bytes", () -> new byte[0],
      "integer", () -> 0,
      "float", () -> 0.0f,
      // the scheme of an attribute that always fails validation; its values are bytes
      "fail", () -> new byte[0]);

  private final Config config;
  private final Map<String, EntityDescriptor> entities = new LinkedHashMap<>();
  private final List<AttributeFamilyDescriptor> families = new ArrayList<>();

  private ConfigRepository(Config config, List<Validate> validations) {
    // Substitutions must be resolved before any value is read, since the library throws on reading
    // an unresolved one.
    this.config = config.resolve();
    Config entitiesConfig = this.config.getConfig("entities");
    for (String name : entitiesConfig.root().keySet()) {
      entities.put(
          name, new EntityDescriptor(name, attributes(name, attributesOf(entitiesConfig, name))));
    }
    Config familiesConfig = this.config.getConfig("attributeFamilies");
    for (String name : familiesConfig.root().keySet()) {
      // joinPath quotes the key, so a name containing a dot is read as one key and not as a nested
      // path.
      Config family = familiesConfig.getConfig(ConfigUtil.joinPath(name));
      // Accepts both access: random-access and access: [commit-log, write-only]; the set built
      // below drops duplicates.
      List<String> access = family.getValue("access").valueType() == ConfigValueType.LIST
          ? family.getStringList("access")
          : List.of(family.getString("access"));
      families.add(new AttributeFamilyDescriptor(
          family.getString("entity"),
          family.getStringList("attributes"),
          URI.create(family.getString("storage")),
          new AccessType(new HashSet<>(access))));
    }
    if (validations.contains(Validate.FAMILIES)) {
      validateFamilies();
    }
  }

  /**
   * The entity's own attributes, over those of the entity named in its "from".
   */
  private static Config attributesOf(Config entitiesConfig, String name) {
    Config entity = entitiesConfig.getConfig(ConfigUtil.joinPath(name));
    Config attributes = entity.hasPath("attributes")
        ? entity.getConfig("attributes")
        : ConfigFactory.empty();
    // withFallback merges deeply, so an attribute declared in both entities keeps this entity's
    // keys and takes the rest, such as a missing scheme, from the parent. A chain of "from"
    // entries is followed recursively.
    return entity.hasPath("from")
        ? attributes.withFallback(attributesOf(entitiesConfig, entity.getString("from")))
        : attributes;
  }

  private static Map<String, AttributeDescriptor<?>> attributes(String entity, Config attributes) {
    Map<String, AttributeDescriptor<?>> result = new LinkedHashMap<>();
    for (String name : attributes.root().keySet()) {
      result.put(name, new AttributeDescriptor<>(
          entity, name, readTarget(attributes, name), serializer(attributes, name)));
    }
    return result;
  }

  /**
   * The attribute that "proxy" or "proxy.read.from" names, else the attribute itself.
   */
  private static String readTarget(Config attributes, String name) {
    Config attr = attributes.getConfig(ConfigUtil.joinPath(name));
    if (!attr.hasPath("proxy")) {
      return name;
    }
    if (attr.getValue("proxy").valueType() == ConfigValueType.STRING) {
      return attr.getString("proxy");
    }
    // For proxy: status the target is status, and for proxy { read.from: raw } it is raw. A proxy
    // object without read.from leaves the attribute as its own target.
    return attr.hasPath("proxy.read.from") ? attr.getString("proxy.read.from") : name;
  }

  /**
   * The serializer of the attribute's explicit scheme, else that of its read target.
   */
  private static ValueSerializer<?> serializer(Config attributes, String name) {
    Config attr = attributes.getConfig(ConfigUtil.joinPath(name));
    String target = readTarget(attributes, name);
    if (!attr.hasPath("scheme") && !target.equals(name)) {
      // A proxy without its own scheme recurses to its read target, which may itself be a proxy.
      return serializer(attributes, target);
    }
    // Reached by an attribute that is its own target or that declares a scheme; with no scheme the
    // library throws for the missing path.
    String scheme = attr.getString("scheme");
    // Only the part before the first ':' selects the serializer, so bytes:anything maps to the
    // bytes serializer.
    ValueSerializer<?> serializer = SCHEMES.get(scheme.split(":", 2)[0]);
    if (serializer == null) {
      throw new IllegalArgumentException("Unknown scheme " + scheme + " of attribute " + name);
    }
    return serializer;
  }

  private void validateFamilies() {
    for (EntityDescriptor entity : entities.values()) {
      for (AttributeDescriptor<?> attr : entity.getAllAttributes()) {
        // Uses stores, so a proxy counts as stored where its read target is; the first unstored
        // attribute ends the build with an exception.
        if (families.stream().noneMatch(family -> family.stores(attr))) {
          throw new IllegalArgumentException("Attribute " + attr.getName() + " of entity "
              + entity.getName() + " is stored in no attribute family");
        }
      }
    }
  }

  /**
   * The config the repository was read from, overrides and fallbacks merged.
   */
  public Config getConfig() {
    return config;
  }

  @Override
  public EntityDescriptor getEntity(String name) {
    EntityDescriptor entity = entities.get(name);
    if (entity == null) {
      throw new IllegalArgumentException("Unknown entity " + name);
    }
    return entity;
  }

  @Override
  public List<AttributeFamilyDescriptor> getAllFamilies() {
    // The constructor's own list, handed out without copying.
    return families;
  }

}
