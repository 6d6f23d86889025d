/*
 * Builds the core test model from its built-in config, merged with an optional override file, and
 * prints the names of three gateway attribute descriptors. It then prints the storage URI of the
 * commit log serving both the armed and status attributes, or "none" when no reader comes back.
 * With no argument, the empty override leaves the built-in model as it is.
 */
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import cz.o2.proxima.testing.model.CoreModel;

import java.io.File;

/**
 * Builds the model from the built-in config, merged with the HOCON file given as the argument,
 * and prints a few descriptors and the commit log serving two gateway attributes.
 */
public class CoreModelExample {

  public static void main(String[] args) {
    Config override = args.length > 0
        ? ConfigFactory.parseFile(new File(args[0]))
        : ConfigFactory.empty();
    CoreModel model = CoreModel.of(override);
    CoreModel.Gateway gateway = model.getGateway();
    System.out.println("gateway attributes: " + gateway.getArmedDescriptor().getName()
        + ", " + gateway.getStatusDescriptor().getName()
        + ", " + gateway.getDeviceDescriptor().getName());
    System.out.println("commit log of gateway armed and status: "
        + model.direct()
            .getCommitLog(gateway.getArmedDescriptor(), gateway.getStatusDescriptor())
            .map(reader -> reader.getUri().toString())
            .orElse("none"));
  }

}
