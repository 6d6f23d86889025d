/*
 * Builds a typed model of one repository, whose base definition is the HOCON text held in
 * GENERATED_FROM, with six entities, their attribute families and two transformations. Callers may
 * lay their own Config over that text. The private constructor builds the repository once and
 * keeps its factory. It then creates one descriptor holder per entity, and each holder looks its
 * entity and attributes up through that factory in its field initializers. DirectOperator opens
 * the direct data operator on first use and finds a single commit-log reader for a set of
 * attributes. The wrapper classes are value holders whose getters fall back to each attribute's
 * serializer default.
 */
package cz.o2.proxima.testing.model;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import cz.o2.proxima.direct.commitlog.CommitLogReader;
import cz.o2.proxima.direct.core.DirectAttributeFamilyDescriptor;
import cz.o2.proxima.direct.core.DirectDataOperator;
import cz.o2.proxima.repository.AttributeDescriptor;
import cz.o2.proxima.repository.ConfigRepository;
import cz.o2.proxima.repository.DataOperator;
import cz.o2.proxima.repository.EntityAwareAttributeDescriptor;
import cz.o2.proxima.repository.EntityDescriptor;
import cz.o2.proxima.repository.Repository;
import cz.o2.proxima.repository.RepositoryFactory;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class CoreModel implements Serializable {

  /**
   * Base configuration text that every factory method sets as the fallback under the caller's
   * Config, so caller keys win and anything they leave out comes from here. Entity, attribute and
   * family names looked up further down in this class must exist in the merged result, or those
   * lookups happen while a CoreModel is being constructed.
   */
  private static final String GENERATED_FROM = "{\n" +
      "  entities: {\n" +
      "    event: {\n" +
      "      attributes: {\n" +
      "        data: { scheme: \"bytes\" }\n" +
      "      }\n" +
      "    }\n" +
      "\n" +
      "    gateway: {\n" +
      "      attributes: {\n" +
      "        armed: { scheme: bytes }\n" +
      "        users: { scheme: bytes }\n" +
      "        status: { scheme: bytes }\n" +
      "\n" +
      "        # the following defines a pattern for attributes\n" +
      "        # each attribute that matches the pattern is treated the same\n" +
      "        \"device.*\": { scheme: bytes }\n" +
      "\n" +
      "        # settings for specific rule\n" +
      "        \"rule.*\": { scheme: bytes }\n" +
      "\n" +
      "        # this is fake attribute that always fails validation\n" +
      "        fail: { scheme: \"fail:whenever\" }\n" +
      "\n" +
      "        bytes: { scheme: bytes }\n" +
      "        metric: { scheme: float }\n" +
      "      }\n" +
      "    }\n" +
      "\n" +
      "    dummy: {\n" +
      "      attributes: {\n" +
      "        data: { scheme: bytes }\n" +
      "        \"wildcard.*\": { scheme: \"bytes\" }\n" +
      "      }\n" +
      "    }\n" +
      "\n" +
      "    batch {\n" +
      "      from: dummy\n" +
      "    }\n" +
      "\n" +
      "    proxied {\n" +
      "\n" +
      "      attributes {\n" +
      "        # this is \"protected\" field and should not be accessed directly\n" +
      "        \"_e.*\": { scheme: bytes }\n" +
      "\n" +
      "        \"raw.*\": { scheme: bytes }\n" +
      "\n" +
      "        \"ints.*\" { scheme: integer }\n" +
      "\n" +
      "        \"dummy\": { scheme: bytes }\n" +
      "\n" +
      "        # this is proxy public attribute performing transformation\n" +
      "        \"event.*\": {\n" +
      "          proxy: \"_e.*\"\n" +
      "          apply: cz.o2.proxima.transform.EventTransform\n" +
      "        }\n" +
      "\n" +
      "        # this is asymmetric proxy attribute\n" +
      "        # with different transformations on read and write\n" +
      "        # e.g. the attribute has to have storage for reading\n" +
      "        # but writes are transformed to another attribute\n" +
      "        # typical use-case: replication\n" +
      "        \"asymmetric.*\": {\n" +
      "          proxy {\n" +
      "            write {\n" +
      "              into: \"_e.*\"\n" +
      "              apply: cz.o2.proxima.transform.WriteProxy\n" +
      "            }\n" +
      "            read {\n" +
      "              from: \"raw.*\"\n" +
      "              apply: cz.o2.proxima.transform.ReadProxy\n" +
      "            }\n" +
      "          }\n" +
      "        }\n" +
      "\n" +
      "        # applied explicit scheme\n" +
      "        \"schemeAsymmetric.*\" {\n" +
      "          proxy {\n" +
      "            write {\n" +
      "              into: \"_e.*\"\n" +
      "              apply: cz.o2.proxima.transform.WriteProxy\n" +
      "            }\n" +
      "            read {\n" +
      "              from: \"ints.*\"\n" +
      "              apply: cz.o2.proxima.transform.ReadProxy\n" +
      "            }\n" +
      "          }\n" +
      "          # need explicit scheme\n" +
      "          scheme: float\n" +
      "        }\n" +
      "\n" +
      "        # attribute with one-side proxy transformation\n" +
      "        \"writeAsymmetric.*\" {\n" +
      "          proxy {\n" +
      "            write {\n" +
      "              into: \"_e.*\"\n" +
      "              apply: cz.o2.proxima.transform.WriteProxy\n" +
      "            }\n" +
      "          }\n" +
      "          # when the attribute has only single-side transformation\n" +
      "          # it has to have scheme (because it is regular attribute also\n" +
      "          # by itself)\n" +
      "          scheme: bytes\n" +
      "        }\n" +
      "\n" +
      "        # this is just to validate parsing\n" +
      "        differentScheme {\n" +
      "          proxy: dummy\n" +
      "          scheme: integer\n" +
      "          apply: cz.o2.proxima.transform.EventTransform\n" +
      "        }\n" +
      "      }\n" +
      "\n" +
      "    }\n" +
      "\n" +
      "    replica {\n" +
      "      from: gateway\n" +
      "    }\n" +
      "\n" +
      "  }\n" +
      "\n" +
      "  attributeFamilies: {\n" +
      "    event-storage-stream: {\n" +
      "      entity: event\n" +
      "      attributes: [ data ]\n" +
      "      # this is testing only storage\n" +
      "      storage: \"inmem:///proxima_events\"\n" +
      "      type: primary\n" +
      "      access: commit-log\n" +
      "    }\n" +
      "\n" +
      "    event-storage-bulk {\n" +
      "      entity: event\n" +
      "      attributes: [ data ]\n" +
      "      storage: \"inmem-bulk:///proxima_events/bulk\"\n" +
      "      type: replica\n" +
      "      access: [ write-only ]\n" +
      "    }\n" +
      "\n" +
      "    gateway-storage-stream: {\n" +
      "      entity: gateway\n" +
      "      attributes: [ \"*\" ]\n" +
      "      storage: \"inmem:///proxima_gateway\"\n" +
      "      type: primary\n" +
      "      access: [ commit-log, random-access, cached-view, batch-snapshot, batch-updates ]\n" +
      "    }\n" +
      "\n" +
      "    dummy-storage: {\n" +
      "      entity: dummy\n" +
      "      attributes: [ \"*\" ]\n" +
      "      storage: \"inmem:///proxima/dummy\"\n" +
      "      type: primary\n" +
      "      access: [ commit-log, random-access ]\n" +
      "    }\n" +
      "\n" +
      "    dummy-storage-bulk: {\n" +
      "      entity: dummy\n" +
      "      attributes: [ \"*\" ]\n" +
      "      storage: \"inmem-bulk:///proxima/dummy-bulk\"\n" +
      "      type: replica\n" +
      "      access: batch-updates\n" +
      "    }\n" +
      "\n" +
      "    batch-storage {\n" +
      "      entity: batch\n" +
      "      attributes: [ \"*\" ]\n" +
      "      storage: \"inmem:///proxima/batch\"\n" +
      "      type: primary\n" +
      "      access: batch-updates\n" +
      "    }\n" +
      "\n" +
      "    proxy-primary {\n" +
      "      entity: proxied\n" +
      "      attributes: [ \"_e.*\" ]\n" +
      "      storage: \"inmem:///proxima/proxy\"\n" +
      "      type: primary\n" +
      "      access: [ commit-log, random-access, cached-view, batch-snapshot ]\n" +
      "    }\n" +
      "\n" +
      "    # this is family that will be remove, but has to be accessible by name\n" +
      "    proxy-event-storage {\n" +
      "      entity: proxied\n" +
      "      attributes: [\"event.*\"]\n" +
      "      storage: \"inmem:///proxima/proxy/event\"\n" +
      "      type: primary\n" +
      "      access: commit-log\n" +
      "    }\n" +
      "\n" +
      "    raw-storage {\n" +
      "      entity: proxied\n" +
      "      attributes: [ \"raw.*\" ]\n" +
      "      storage: \"inmem:///proxima/raw\"\n" +
      "      type: primary\n" +
      "      access: [ commit-log, random-access ]\n" +
      "    }\n" +
      "\n" +
      "    proxied-other-storage {\n" +
      "      entity: proxied\n" +
      "      attributes: [ \"dummy\", \"ints.*\" ]\n" +
      "      storage: \"inmem:///proxima/proxied-dummy\"\n" +
      "      type: primary\n" +
      "      access: [ commit-log, random-access ]\n" +
      "    }\n" +
      "\n" +
      "    writeAsymmetric-read-storage {\n" +
      "      entity: proxied\n" +
      "      attributes: [ \"writeAsymmetric.*\" ]\n" +
      "      storage: \"inmem:///proxima/writeAsymmetric\"\n" +
      "      type: primary\n" +
      "      access: [ commit-log, random-access, read-only ]\n" +
      "    }\n" +
      "\n" +
      "    replica-storage {\n" +
      "      entity: replica\n" +
      "      attributes: [ \"*\" ]\n" +
      "      storage: \"inmem:///proxima/replica\"\n" +
      "      type: primary\n" +
      "      access: commit-log\n" +
      "    }\n" +
      "\n" +
      "    event-data-storage-with-suffix {\n" +
      "      entity: event\n" +
      "      attributes: [ data ]\n" +
      "      # this is testing only storage\n" +
      "      storage: \"inmem:///proxima_events-with-suffix\"\n" +
      "      type: replica\n" +
      "      access: commit-log\n" +
      "      replication.consumer.name.suffix: \"-my-suffix\"\n" +
      "      transformer.consumer.name.suffix: \"-my-suffix\"\n" +
      "    }\n" +
      "\n" +
      "  }\n" +
      "\n" +
      "  transformations {\n" +
      "    event-data-to-dummy-wildcard {\n" +
      "      entity: event\n" +
      "      attributes: [ \"data\" ]\n" +
      "      using: cz.o2.proxima.transform.EventDataToDummy\n" +
      "      # this is default, but add it to test parsing\n" +
      "      filter: cz.o2.proxima.storage.PassthroughFilter\n" +
      "    }\n" +
      "\n" +
      "    disabled {\n" +
      "      entity: event\n" +
      "      attributes: [ \"data\" ]\n" +
      "      using: cz.o2.proxima.transform.EventDataToDummy\n" +
      "      # this is default, but add it to test parsing\n" +
      "      filter: cz.o2.proxima.storage.PassthroughFilter\n" +
      "      disabled: true\n" +
      "    }\n" +
      "\n" +
      "  }\n" +
      "\n" +
      "}\n" +
      "\n";

  /**
   * Merges the given Config over the embedded text. For example, a caller Config that sets only
   * attributeFamilies.event-storage-stream.storage replaces that one value, and every other entity
   * and family still comes from GENERATED_FROM.
   */
  public static CoreModel of(Config cfg) {
    return new CoreModel(ConfigRepository.Builder.of(cfg.withFallback(
        ConfigFactory.parseString(GENERATED_FROM))));
  }

  /**
   * Uses the builder as given, with no embedded fallback merged in, so the builder's configuration
   * must itself define every entity and attribute that the nested holders look up.
   */
  public static CoreModel of(ConfigRepository.Builder builder) {
    return new CoreModel(builder);
  }

  /**
   * Same merge as of(Config), but through the test builder, and the given validations are passed
   * on to the builder before the repository is built in the constructor.
   */
  public static CoreModel ofTest(
      Config config,
      Repository.Validate... validations) {
    return new CoreModel(
        ConfigRepository.Builder.ofTest(
            config.withFallback(
                ConfigFactory.parseString(
                    GENERATED_FROM)))
            .withValidate(validations));
  }

  /**
   * Common accessor for the per-entity holders. Unlike DataOperatorProvider it does not extend
   * Serializable, so the holders get that from their own declarations.
   */
  @FunctionalInterface
  interface EntityDescriptorProvider {
    EntityDescriptor getDescriptor();
  }

  /**
   * Extends Serializable so that an implementing operator handle can travel together with the
   * model that owns it.
   */
  @FunctionalInterface
  interface DataOperatorProvider<T extends DataOperator> extends Serializable {
    T getOperator();
  }

  /**
   * Inner class, so each instance holds a reference to its CoreModel and reaches the shared
   * factory through it. Serializing it therefore serializes the enclosing model as well.
   */
  public class DirectOperator
      implements DataOperatorProvider<DirectDataOperator> {

    /**
     * Transient and created on demand: after deserialization it is null, and direct() rebuilds it
     * from the factory instead of carrying the live operator along.
     */
    private transient DirectDataOperator direct;

    /**
     * Lazy initialisation with no synchronisation. The first call asks the repository for a
     * DirectDataOperator, and later calls return the cached one until the field is reset by
     * deserialization.
     */
    private DirectDataOperator direct() {
      if (direct == null) {
        direct = factory.apply().getOrCreateOperator(DirectDataOperator.class);
      }
      return direct;
    }

    @Override
    public DirectDataOperator getOperator() {
      return direct();
    }

    /**
     * Collects, for every given attribute, the families that can both read a commit log and
     * actually provide a reader. The result is empty as soon as one attribute has no such family.
     * It throws if the attributes together map to more than one distinct family. For instance,
     * with the embedded configuration, gateway armed and status share gateway-storage-stream and
     * give its reader, while gateway armed plus dummy data would span two families.
     */
    public Optional<CommitLogReader> getCommitLog(
        AttributeDescriptor<?>... attributes) {
      Set<DirectAttributeFamilyDescriptor> descriptors = new HashSet<>();
      // Attributes are checked in argument order, and the loop stops at the first one without a
      // readable commit log.
      for (AttributeDescriptor<?> attr : attributes) {
        // get all families consuming given (wildcard) attribute
        Set<DirectAttributeFamilyDescriptor> commitLogs;
        // Both filters are needed: the first keeps families whose access allows commit-log
        // reading, and the second drops any for which the direct operator returns no reader.
        commitLogs = direct().getFamiliesForAttribute(attr)
            .stream()
            .filter(af -> af.getDesc().getAccess().canReadCommitLog())
            .filter(af -> af.getCommitLogReader().isPresent())
            .collect(Collectors.toSet());
        // One unmatched attribute makes the whole request empty, even if the attributes before it
        // were matched.
        if (commitLogs.isEmpty()) {
          return Optional.empty();
        }
        // A HashSet keeps equal family descriptors once, so several attributes stored in the same
        // family count as one.
        descriptors.addAll(commitLogs);
      }
      // Only one shared commit log is supported, so two or more distinct families are rejected
      // rather than one being picked among them.
      if (descriptors.size() > 1) {
        throw new UnsupportedOperationException(
            "Unsupported: multiple commit logs for multiple attributes");
      }
      // At this point the set holds exactly one descriptor when at least one attribute was given,
      // and that family's reader is returned.
      return descriptors.stream().findAny().get().getCommitLogReader();
    }

    /**
     * Gives code that holds only the operator handle a way back to the model, for example to reach
     * the entity descriptor holders.
     */
    public CoreModel parent() {
      return CoreModel.this;
    }
  }

  /**
   * Single operator handle for the life of this model, created in the constructor after the
   * factory is set.
   */
  private final DirectOperator direct;
  private final Config cfg;
  /**
   * Assigned first in the constructor, because every nested holder and wrapper calls
   * factory.apply() from its field initializers.
   */
  private final RepositoryFactory factory;

  /**
   * Builds a new CoreModel with the embedded fallback on each call and returns only its operator
   * handle. That model stays reachable through parent().
   */
  public static DirectOperator direct(Config cfg) {
    return of(cfg).direct();
  }

  /**
   * Like direct(Config) but with no fallback merged, since it goes through of(builder).
   */
  public static DirectOperator direct(ConfigRepository.Builder builder) {
    return of(builder).direct();
  }

  /**
   * Returns the same handle on every call. The operator behind it is only created on the first
   * getOperator or getCommitLog call.
   */
  public DirectOperator direct() {
    return direct;
  }

  /**
   * Shortcut that triggers the lazy creation of the direct operator if it has not happened yet.
   */
  public DirectDataOperator directOperator() {
    return direct.getOperator();
  }

  /**
   * Value holder for the dummy entity, created only through getDummyWrapper because its
   * constructor is private and it needs an outer CoreModel.
   */
  public class DummyWrapper implements Serializable {

    /**
     * While this stays null, getData returns DataDefault instead.
     */
    private byte[] Data = null;

    /**
     * Computed once per wrapper instance when it is constructed, by asking the data attribute's
     * value serializer for its default. The cast matches the bytes scheme that the embedded config
     * gives this attribute.
     */
    private final byte[] DataDefault = (byte[]) factory.apply()
        .getEntity("dummy")
        .getAttribute("data")
        .getValueSerializer()
        .getDefault();

    private DummyWrapper() { }

    /**
     * Returns the held value when one is present, and otherwise the serializer default captured at
     * construction.
     */
    public byte[] getData() {
      return Data == null ? DataDefault : Data;
    }

  }

  /**
   * Holds the dummy entity descriptor and typed views of its attributes. Field initializers run in
   * declaration order, so descriptor must stay above every attribute field that reads it.
   */
  public class Dummy implements Serializable, EntityDescriptorProvider {

    /**
     * Looked up when this holder is created inside the CoreModel constructor, so a missing entity
     * fails the whole model construction.
     */
    private final EntityDescriptor descriptor = factory.apply()
        .getEntity("dummy");

    @Override
    public EntityDescriptor getDescriptor() {
      return descriptor;
    }

    /**
     * Pairs the entity with its attribute so the result carries the entity together with the
     * attribute. The generic type byte[] follows the bytes scheme set in the configuration.
     */
    private final EntityAwareAttributeDescriptor.Regular<byte[]> dataDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("data"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getDataDescriptor() {
      return dataDescriptor;
    }

    /**
     * The attribute is looked up by its full pattern name, wildcard suffix included. A wildcard
     * view covers every attribute whose name matches that pattern.
     */
    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> wildcardDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("wildcard.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getWildcardDescriptor() {
      return wildcardDescriptor;
    }

    private Dummy() { }

  }

  /**
   * Value holder for the replica entity. The embedded config declares replica with from: gateway
   * and no attributes of its own, so its lookups rely on attributes taken over from gateway.
   */
  public class ReplicaWrapper implements Serializable {

    private byte[] Fail = null;

    private final byte[] FailDefault = (byte[]) factory.apply()
        .getEntity("replica")
        .getAttribute("fail")
        .getValueSerializer()
        .getDefault();

    private Float Metric = null;

    /**
     * Typed as Float because metric uses the float scheme, while the other values here use bytes
     * and are cast to byte[].
     */
    private final Float MetricDefault = (Float) factory.apply()
        .getEntity("replica")
        .getAttribute("metric")
        .getValueSerializer()
        .getDefault();

    private byte[] Bytes = null;

    private final byte[] BytesDefault = (byte[]) factory.apply()
        .getEntity("replica")
        .getAttribute("bytes")
        .getValueSerializer()
        .getDefault();

    private byte[] Armed = null;

    private final byte[] ArmedDefault = (byte[]) factory.apply()
        .getEntity("replica")
        .getAttribute("armed")
        .getValueSerializer()
        .getDefault();

    private byte[] Users = null;

    private final byte[] UsersDefault = (byte[]) factory.apply()
        .getEntity("replica")
        .getAttribute("users")
        .getValueSerializer()
        .getDefault();

    private byte[] Status = null;

    private final byte[] StatusDefault = (byte[]) factory.apply()
        .getEntity("replica")
        .getAttribute("status")
        .getValueSerializer()
        .getDefault();

    private ReplicaWrapper() { }

    /**
     * Each getter below follows the same rule: the held value if set, otherwise the default
     * computed when this wrapper was built.
     */
    public byte[] getFail() {
      return Fail == null ? FailDefault : Fail;
    }

    public Float getMetric() {
      return Metric == null ? MetricDefault : Metric;
    }

    public byte[] getBytes() {
      return Bytes == null ? BytesDefault : Bytes;
    }

    public byte[] getArmed() {
      return Armed == null ? ArmedDefault : Armed;
    }

    public byte[] getUsers() {
      return Users == null ? UsersDefault : Users;
    }

    public byte[] getStatus() {
      return Status == null ? StatusDefault : Status;
    }

  }

  /**
   * Descriptor holder for replica, with the same attribute set as Gateway, including the rule.*
   * and device.* wildcards, all resolved on the replica entity.
   */
  public class Replica implements Serializable, EntityDescriptorProvider {

    private final EntityDescriptor descriptor = factory.apply()
        .getEntity("replica");

    @Override
    public EntityDescriptor getDescriptor() {
      return descriptor;
    }

    /**
     * The fail attribute in the embedded config uses the scheme named fail:whenever, but it is
     * viewed here as byte[].
     */
    private final EntityAwareAttributeDescriptor.Regular<byte[]> failDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("fail"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getFailDescriptor() {
      return failDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> ruleDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("rule.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getRuleDescriptor() {
      return ruleDescriptor;
    }

    /**
     * Float generic type, matching the float scheme of metric. The other regular attributes of
     * this entity use byte[].
     */
    private final EntityAwareAttributeDescriptor.Regular<Float> metricDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("metric"));

    public EntityAwareAttributeDescriptor.Regular<Float> getMetricDescriptor() {
      return metricDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> bytesDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("bytes"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getBytesDescriptor() {
      return bytesDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> armedDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("armed"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getArmedDescriptor() {
      return armedDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> usersDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("users"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getUsersDescriptor() {
      return usersDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> deviceDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("device.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getDeviceDescriptor() {
      return deviceDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> statusDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("status"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getStatusDescriptor() {
      return statusDescriptor;
    }

    private Replica() { }

  }

  /**
   * Value holder for the batch entity, which the embedded config declares with from: dummy, so
   * data is looked up on batch itself.
   */
  public class BatchWrapper implements Serializable {

    private byte[] Data = null;

    private final byte[] DataDefault = (byte[]) factory.apply()
        .getEntity("batch")
        .getAttribute("data")
        .getValueSerializer()
        .getDefault();

    private BatchWrapper() { }

    public byte[] getData() {
      return Data == null ? DataDefault : Data;
    }

  }

  /**
   * Descriptor holder for batch. It mirrors Dummy, with the data attribute and the wildcard.*
   * pattern attribute resolved on the batch entity.
   */
  public class Batch implements Serializable, EntityDescriptorProvider {

    private final EntityDescriptor descriptor = factory.apply()
        .getEntity("batch");

    @Override
    public EntityDescriptor getDescriptor() {
      return descriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> dataDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("data"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getDataDescriptor() {
      return dataDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> wildcardDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("wildcard.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getWildcardDescriptor() {
      return wildcardDescriptor;
    }

    private Batch() { }

  }

  /**
   * Value holder covering only the two regular attributes of proxied, dummy and differentScheme.
   * Its pattern attributes have no field here.
   */
  public class ProxiedWrapper implements Serializable {

    private byte[] Dummy = null;

    private final byte[] DummyDefault = (byte[]) factory.apply()
        .getEntity("proxied")
        .getAttribute("dummy")
        .getValueSerializer()
        .getDefault();

    /**
     * Integer, following the explicit integer scheme that differentScheme declares next to its
     * proxy setting.
     */
    private Integer DifferentScheme = null;

    private final Integer DifferentSchemeDefault = (Integer) factory.apply()
        .getEntity("proxied")
        .getAttribute("differentScheme")
        .getValueSerializer()
        .getDefault();

    private ProxiedWrapper() { }

    public byte[] getDummy() {
      return Dummy == null ? DummyDefault : Dummy;
    }

    public Integer getDifferentScheme() {
      return DifferentScheme == null ? DifferentSchemeDefault : DifferentScheme;
    }

  }

  /**
   * Descriptor holder for proxied. The config text contains _e.*, but no field here looks it up,
   * while the proxy attributes event.*, asymmetric.*, schemeAsymmetric.* and writeAsymmetric.* are
   * exposed next to raw.*, ints.*, dummy and differentScheme.
   */
  public class Proxied implements Serializable, EntityDescriptorProvider {

    private final EntityDescriptor descriptor = factory.apply()
        .getEntity("proxied");

    @Override
    public EntityDescriptor getDescriptor() {
      return descriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> rawDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("raw.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getRawDescriptor() {
      return rawDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> dummyDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("dummy"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getDummyDescriptor() {
      return dummyDescriptor;
    }

    /**
     * Wildcard over Integer because ints.* uses the integer scheme, unlike the byte[] raw.* view
     * above.
     */
    private final EntityAwareAttributeDescriptor.Wildcard<Integer> intsDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("ints.*"));

    public EntityAwareAttributeDescriptor.Wildcard<Integer> getIntsDescriptor() {
      return intsDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> eventDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("event.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getEventDescriptor() {
      return eventDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> asymmetricDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("asymmetric.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getAsymmetricDescriptor() {
      return asymmetricDescriptor;
    }

    /**
     * Float, from the explicit scheme: float given to schemeAsymmetric.* in the config, even
     * though its read side comes from the integer ints.* attribute.
     */
    private final EntityAwareAttributeDescriptor.Wildcard<Float> schemeAsymmetricDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("schemeAsymmetric.*"));

    public EntityAwareAttributeDescriptor.Wildcard<Float> getSchemeAsymmetricDescriptor() {
      return schemeAsymmetricDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> writeAsymmetricDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("writeAsymmetric.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getWriteAsymmetricDescriptor() {
      return writeAsymmetricDescriptor;
    }

    /**
     * Regular view typed Integer after the explicit scheme on differentScheme, which also names
     * dummy as its proxy target.
     */
    private final EntityAwareAttributeDescriptor.Regular<Integer> differentSchemeDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("differentScheme"));

    public EntityAwareAttributeDescriptor.Regular<Integer> getDifferentSchemeDescriptor() {
      return differentSchemeDescriptor;
    }

    private Proxied() { }

  }

  /**
   * Value holder for the event entity, whose single data attribute uses the bytes scheme.
   */
  public class EventWrapper implements Serializable {

    private byte[] Data = null;

    private final byte[] DataDefault = (byte[]) factory.apply()
        .getEntity("event")
        .getAttribute("data")
        .getValueSerializer()
        .getDefault();

    private EventWrapper() { }

    public byte[] getData() {
      return Data == null ? DataDefault : Data;
    }

  }

  /**
   * Descriptor holder for event, with only the data attribute. In the embedded config that
   * attribute is served by the commit-log family event-storage-stream, among others.
   */
  public class Event implements Serializable, EntityDescriptorProvider {

    private final EntityDescriptor descriptor = factory.apply()
        .getEntity("event");

    @Override
    public EntityDescriptor getDescriptor() {
      return descriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> dataDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("data"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getDataDescriptor() {
      return dataDescriptor;
    }

    private Event() { }

  }

  /**
   * Value holder for gateway, with one field and default pair for each regular attribute. The
   * pattern attributes rule.* and device.* are left out.
   */
  public class GatewayWrapper implements Serializable {

    private byte[] Fail = null;

    private final byte[] FailDefault = (byte[]) factory.apply()
        .getEntity("gateway")
        .getAttribute("fail")
        .getValueSerializer()
        .getDefault();

    private Float Metric = null;

    private final Float MetricDefault = (Float) factory.apply()
        .getEntity("gateway")
        .getAttribute("metric")
        .getValueSerializer()
        .getDefault();

    private byte[] Bytes = null;

    private final byte[] BytesDefault = (byte[]) factory.apply()
        .getEntity("gateway")
        .getAttribute("bytes")
        .getValueSerializer()
        .getDefault();

    private byte[] Armed = null;

    private final byte[] ArmedDefault = (byte[]) factory.apply()
        .getEntity("gateway")
        .getAttribute("armed")
        .getValueSerializer()
        .getDefault();

    private byte[] Users = null;

    private final byte[] UsersDefault = (byte[]) factory.apply()
        .getEntity("gateway")
        .getAttribute("users")
        .getValueSerializer()
        .getDefault();

    private byte[] Status = null;

    private final byte[] StatusDefault = (byte[]) factory.apply()
        .getEntity("gateway")
        .getAttribute("status")
        .getValueSerializer()
        .getDefault();

    private GatewayWrapper() { }

    public byte[] getFail() {
      return Fail == null ? FailDefault : Fail;
    }

    public Float getMetric() {
      return Metric == null ? MetricDefault : Metric;
    }

    public byte[] getBytes() {
      return Bytes == null ? BytesDefault : Bytes;
    }

    public byte[] getArmed() {
      return Armed == null ? ArmedDefault : Armed;
    }

    public byte[] getUsers() {
      return Users == null ? UsersDefault : Users;
    }

    public byte[] getStatus() {
      return Status == null ? StatusDefault : Status;
    }

  }

  /**
   * Descriptor holder for gateway. In the embedded config all its attributes are covered by
   * gateway-storage-stream, which allows commit-log, random-access, cached-view and both batch
   * accesses.
   */
  public class Gateway implements Serializable, EntityDescriptorProvider {

    private final EntityDescriptor descriptor = factory.apply()
        .getEntity("gateway");

    @Override
    public EntityDescriptor getDescriptor() {
      return descriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> failDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("fail"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getFailDescriptor() {
      return failDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> ruleDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("rule.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getRuleDescriptor() {
      return ruleDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<Float> metricDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("metric"));

    public EntityAwareAttributeDescriptor.Regular<Float> getMetricDescriptor() {
      return metricDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> bytesDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("bytes"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getBytesDescriptor() {
      return bytesDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> armedDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("armed"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getArmedDescriptor() {
      return armedDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> usersDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("users"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getUsersDescriptor() {
      return usersDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Wildcard<byte[]> deviceDescriptor =
        EntityAwareAttributeDescriptor.wildcard(
            descriptor,
            descriptor.getAttribute("device.*"));

    public EntityAwareAttributeDescriptor.Wildcard<byte[]> getDeviceDescriptor() {
      return deviceDescriptor;
    }

    private final EntityAwareAttributeDescriptor.Regular<byte[]> statusDescriptor =
        EntityAwareAttributeDescriptor.regular(
            descriptor,
            descriptor.getAttribute("status"));

    public EntityAwareAttributeDescriptor.Regular<byte[]> getStatusDescriptor() {
      return statusDescriptor;
    }

    private Gateway() { }

  }

  /**
   * The order of steps matters: the factory must exist before any inner holder is created, since
   * their field initializers dereference it. Any failed entity or attribute lookup surfaces here
   * as an exception, and no model is returned.
   */
  private CoreModel(ConfigRepository.Builder builder) {
    // A null builder fails fast. Otherwise the repository is built once, and only its factory is
    // kept, which later code turns back into a Repository through apply().
    this.factory = Objects.requireNonNull(builder).build().asFactory();
    // The cast assumes the factory returns a ConfigRepository, and any other Repository type would
    // throw ClassCastException during construction.
    this.cfg = ((ConfigRepository) factory.apply()).getConfig();
    // Creating the handle does not yet touch the operator, which stays unbuilt until first use.
    this.direct = new DirectOperator();
    // Each holder resolves its entity and attribute descriptors now, once per model, and keeps
    // them in final fields.
    this.dummy = new Dummy();
    this.replica = new Replica();
    this.batch = new Batch();
    this.proxied = new Proxied();
    this.event = new Event();
    this.gateway = new Gateway();
  }

  /**
   * Single holder per entity, shared by every caller of the matching getter.
   */
  private final Dummy dummy;

  private final Replica replica;

  private final Batch batch;

  private final Proxied proxied;

  private final Event event;

  private final Gateway gateway;

  /**
   * Each getter returns the instance created in the constructor and never builds a new one.
   */
  public Dummy getDummy() {
    return dummy;
  }

  public Replica getReplica() {
    return replica;
  }

  public Batch getBatch() {
    return batch;
  }

  public Proxied getProxied() {
    return proxied;
  }

  public Event getEvent() {
    return event;
  }

  public Gateway getGateway() {
    return gateway;
  }

  /**
   * The value holders below are created anew on each call, with every value unset.
   */
  public DummyWrapper getDummyWrapper() {
    return new DummyWrapper();
  }

  /**
   * A new wrapper on every call, so defaults are looked up again through the factory each time one
   * is created.
   */
  public ReplicaWrapper getReplicaWrapper() {
    return new ReplicaWrapper();
  }

  public BatchWrapper getBatchWrapper() {
    return new BatchWrapper();
  }

  public ProxiedWrapper getProxiedWrapper() {
    return new ProxiedWrapper();
  }

  public EventWrapper getEventWrapper() {
    return new EventWrapper();
  }

  public GatewayWrapper getGatewayWrapper() {
    return new GatewayWrapper();
  }

  /**
   * Gives the repository through the same factory that the holders and the operator use.
   */
  public Repository getRepo() {
    return factory.apply();
  }

}
