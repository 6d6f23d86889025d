/*
 * Tests the core model built from the built-in config plus overrides. It covers override
 * precedence, which checks each builder runs, the scheme each attribute gets, which family's
 * commit log serves a set of attributes, and that the model and its operator cache survive Java
 * serialization.
 */
package cz.o2.proxima.testing.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import cz.o2.proxima.direct.commitlog.CommitLogReader;
import cz.o2.proxima.direct.core.DirectDataOperator;
import cz.o2.proxima.repository.AttributeDescriptor;
import cz.o2.proxima.repository.ConfigRepository;
import cz.o2.proxima.repository.Repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.Optional;
import org.junit.Test;

public class CoreModelTest {

  /**
   * Adds an attribute to event that no family stores, so only a build running the family check
   * rejects it.
   */
  private static final Config UNSTORED_ATTRIBUTE =
      ConfigFactory.parseString("entities.event.attributes.extra { scheme: bytes }");

  /**
   * An empty override leaves the built-in model as it is.
   */
  private final CoreModel model = CoreModel.of(ConfigFactory.empty());

  /**
   * The serializer's default tells the schemes apart: bytes gives an empty array, integer gives 0
   * and float gives 0.0f.
   */
  private static Object defaultOf(AttributeDescriptor<?> attr) {
    return attr.getValueSerializer().getDefault();
  }

  /**
   * get throws NoSuchElementException when there is no reader, which fails the calling test.
   */
  private static String uri(Optional<CommitLogReader> reader) {
    return reader.get().getUri().toString();
  }

  private static Config config(CoreModel model) {
    return ((ConfigRepository) model.getRepo()).getConfig();
  }

  @Test
  public void overrideWinsOverBuiltInModel() {
    // Both overridden keys win: dummy data becomes integer, and the gateway stream family moves to
    // another inmem URI, which still has a reader.
    CoreModel changed = CoreModel.of(ConfigFactory.parseString(
        "attributeFamilies.gateway-storage-stream.storage: \"inmem:///changed\"\n"
            + "entities.dummy.attributes.data.scheme: integer"));
    assertEquals(0, defaultOf(changed.getDummy().getDataDescriptor()));
    assertEquals("inmem:///changed",
        uri(changed.direct().getCommitLog(changed.getGateway().getArmedDescriptor())));
  }

  @Test
  public void builderConfigMustHoldEveryEntity() {
    Config full = config(model);
    // Passing the resolved config back through the builder keeps it equal.
    assertEquals(full, config(CoreModel.of(ConfigRepository.Builder.of(full))));
    // Dropping the replica entity makes the build fail with a message naming it.
    IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
        () -> CoreModel.of(ConfigRepository.Builder.of(full.withoutPath("entities.replica"))));
    assertTrue(ex.getMessage(), ex.getMessage().contains("replica"));
  }

  @Test
  public void familyCheckRunsInOfAndOnlyWhenNamedInOfTest() {
    // of runs every check, so the unstored attribute fails the build.
    assertThrows(IllegalArgumentException.class, () -> CoreModel.of(UNSTORED_ATTRIBUTE));
    CoreModel test = CoreModel.ofTest(UNSTORED_ATTRIBUTE);
    // ofTest runs none, so the build succeeds and the attribute can be looked up.
    assertEquals("extra", test.getRepo().getEntity("event").getAttribute("extra").getName());
    // Naming FAMILIES in ofTest brings the rejection back.
    assertThrows(IllegalArgumentException.class,
        () -> CoreModel.ofTest(UNSTORED_ATTRIBUTE, Repository.Validate.FAMILIES));
  }

  @Test
  public void descriptorsHaveTheDeclaredSchemes() {
    assertEquals(0.0f, defaultOf(model.getGateway().getMetricDescriptor()));
    assertArrayEquals(new byte[0], (byte[]) defaultOf(model.getGateway().getDeviceDescriptor()));
    assertArrayEquals(new byte[0], (byte[]) defaultOf(model.getReplica().getFailDescriptor()));
    assertEquals(0.0f, defaultOf(model.getReplica().getMetricDescriptor()));
    CoreModel.Proxied proxied = model.getProxied();
    assertEquals(0, defaultOf(proxied.getIntsDescriptor()));
    // Proxy attributes get their own declared scheme or, without one, their read target's, so
    // these defaults follow the resolved scheme.
    assertEquals(0, defaultOf(proxied.getDifferentSchemeDescriptor()));
    assertEquals(0.0f, defaultOf(proxied.getSchemeAsymmetricDescriptor()));
    assertArrayEquals(new byte[0], (byte[]) defaultOf(proxied.getEventDescriptor()));
    assertArrayEquals(new byte[0], (byte[]) defaultOf(proxied.getAsymmetricDescriptor()));
  }

  @Test
  public void unknownSchemeFailsNamingIt() {
    // No scheme map entry is xml, so the build fails and the message names the scheme.
    IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
        () -> CoreModel.of(ConfigFactory.parseString("entities.event.attributes.data.scheme: xml")));
    assertTrue(ex.getMessage(), ex.getMessage().contains("xml"));
  }

  @Test
  public void commitLogServesAttributesOfOneFamily() {
    CoreModel.DirectOperator direct = model.direct();
    CoreModel.Gateway gateway = model.getGateway();
    assertEquals("inmem:///proxima_gateway",
        uri(direct.getCommitLog(gateway.getArmedDescriptor(), gateway.getStatusDescriptor())));
    CoreModel.Proxied proxied = model.getProxied();
    // These four descriptors are served by the same family, so one reader comes back for all of
    // them.
    assertEquals("inmem:///proxima/proxied-dummy", uri(direct.getCommitLog(
        proxied.getDummyDescriptor(), proxied.getIntsDescriptor(),
        proxied.getSchemeAsymmetricDescriptor(), proxied.getDifferentSchemeDescriptor())));
    assertEquals("inmem:///proxima/proxy", uri(direct.getCommitLog(proxied.getEventDescriptor())));
    assertEquals("inmem:///proxima/raw",
        uri(direct.getCommitLog(proxied.getAsymmetricDescriptor())));
    assertEquals("inmem:///proxima/writeAsymmetric",
        uri(direct.getCommitLog(proxied.getWriteAsymmetricDescriptor())));
  }

  @Test
  public void commitLogIsEmptyOrFailsWhenNotOneFamilyServes() {
    CoreModel.DirectOperator direct = model.direct();
    // No family with a readable commit log serves batch data, so the result is empty, and one such
    // attribute empties the result for the whole set.
    assertFalse(direct.getCommitLog(model.getBatch().getDataDescriptor()).isPresent());
    assertFalse(direct.getCommitLog(
        model.getGateway().getArmedDescriptor(), model.getBatch().getDataDescriptor()).isPresent());
    // Event data alone, and raw together with dummy, make the call throw
    // UnsupportedOperationException instead of returning.
    assertThrows(UnsupportedOperationException.class,
        () -> direct.getCommitLog(model.getEvent().getDataDescriptor()));
    assertThrows(UnsupportedOperationException.class, () -> direct.getCommitLog(
        model.getProxied().getRawDescriptor(), model.getProxied().getDummyDescriptor()));
    assertThrows(NoSuchElementException.class, () -> direct.getCommitLog());
  }

  @Test
  public void commitLogNeedsCommitLogAccessAndReader() {
    // the bulk family passes the access filter but has no reader, then has a reader but is
    // write-only
    for (String bulk : new String[] {"access: [ commit-log ]",
        "storage: \"inmem:///bulk\", access: [ commit-log, write-only ]"}) {
      CoreModel withBulk = CoreModel.of(ConfigFactory.parseString(
          "attributeFamilies.dummy-storage-bulk { " + bulk + " }"));
      // In both cases the stream family's reader is still returned, so such a bulk family neither
      // hides it nor makes the call throw.
      assertEquals("inmem:///proxima/dummy",
          uri(withBulk.direct().getCommitLog(withBulk.getDummy().getDataDescriptor())));
    }
    // A single string access value leaves the gateway stream family without commit-log access, so
    // armed gets no reader.
    CoreModel randomOnly = CoreModel.of(ConfigFactory.parseString(
        "attributeFamilies.gateway-storage-stream.access: random-access"));
    assertFalse(randomOnly.direct()
        .getCommitLog(randomOnly.getGateway().getArmedDescriptor()).isPresent());
  }

  @Test
  public void modelSurvivesSerialization() throws Exception {
    CoreModel original = CoreModel.of(
        ConfigFactory.parseString("attributeFamilies.batch-storage.type: replica"));
    // Creates the direct operator before writing, so the cache is filled while its transient field
    // is skipped by serialization.
    original.directOperator();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(original);
    }
    CoreModel copy;
    try (ObjectInputStream in =
        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      copy = (CoreModel) in.readObject();
    }
    // The override key survives, since the resolved config travels with the repository.
    assertEquals("replica", config(copy).getString("attributeFamilies.batch-storage.type"));
    assertEquals("gateway", copy.getRepo().getEntity("gateway").getName());
    assertEquals("inmem:///proxima_gateway",
        uri(copy.direct().getCommitLog(copy.getGateway().getArmedDescriptor())));
    // After reading, the operator is made again and then cached, so both calls give the same
    // instance.
    assertTrue(copy.directOperator()
        == copy.getRepo().getOrCreateOperator(DirectDataOperator.class));
  }

  @Test
  public void wrappersGiveSerializerDefaults() {
    // Wrapper getters return the scheme defaults: float metric 0.0f, bytes armed and fail empty
    // arrays, integer differentScheme 0.
    assertEquals(0.0f, model.getGatewayWrapper().getMetric(), 0.0f);
    assertArrayEquals(new byte[0], model.getGatewayWrapper().getArmed());
    assertEquals(Integer.valueOf(0), model.getProxiedWrapper().getDifferentScheme());
    assertArrayEquals(new byte[0], model.getReplicaWrapper().getFail());
  }

}
