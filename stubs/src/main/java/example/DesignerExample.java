package example;

import com.semarchy.xdi.designer.core.services.CallerModuleClassLoaderProvider;
import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;
import com.stambia.md.MdNode;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.addons.sap.Activator;
import com.zenriza.addons.sap.properties.SapConnectionComposite;
import com.zenriza.addons.sap.properties.SapReverse;
import com.zenriza.addons.sap.ui.BapiInvokeAction;
import com.zenriza.addons.sap.wizard.SapReverseWizardPage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Example that plays the designer's part: it starts the add-on in an embedded OSGi framework,
 * builds a SAP server node and runs the add-on's jobs against the SAP system replacement.
 * <p>
 * Commands: {@code browse KINDS FILTER}, {@code reverse KINDS FILTER}, {@code invoke NAME},
 * {@code wizard KINDS FILTER}. KINDS is a comma-separated list of "bapi or rfc", "idoc", "table",
 * "data source"; FILTER a name pattern with * and ?, or empty.
 */
public class DesignerExample {

	private static Framework framework;

	/** Starts the framework, registers the module class loader service and starts the add-on. */
	public static synchronized void start() throws Exception {
		if (framework != null) {
			return;
		}
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", "target/osgi");
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		context.registerService(IModuleClassLoaderProvider.class, new CallerModuleClassLoaderProvider(), null);
		new Activator().start(context);
	}

	/** The SAP server node with its connection settings and reverse language (null for none). */
	public static MdNode server(String language) {
		MdNode server = MdFactoryHelper.createMdNode("com.stambia.appl.sap.server");
		server.setName("SAP");
		server.setAttribute("module", "sap", false);
		server.setAttribute("host", "localhost", false);
		server.setAttribute("systemNumber", "00", false);
		server.setAttribute("client", "100", false);
		server.setAttribute("user", "DEVELOPER", false);
		server.setAttribute("password", "secret", false);
		server.setAttribute("reverseLanguage", language, false);
		return server;
	}

	/** A reverse on the server node's connection, as the designer prepares it. */
	public static SapReverse reverse(MdNode server) throws Exception {
		SapReverse reverse = new SapReverse();
		reverse.setNode(server);
		reverse.setConnection(SapConnectionComposite.connect(server, true, true));
		return reverse;
	}

	public static List<MdNode> browse(SapReverse reverse, String kinds, String filter) throws Exception {
		return reverse.getMdNodeChildren(null, null, filter, kinds.split(","));
	}

	/** Browses, keeps the result under the server node and reverses it. */
	public static List<MdNode> browseAndReverse(MdNode server, String kinds, String filter) throws Exception {
		SapReverse reverse = reverse(server);
		List<MdNode> nodes = browse(reverse, kinds, filter);
		server.getNode().addAll(nodes);
		return reverse.doReverse(nodes.toArray());
	}

	/** Browses and reverses the BAPI/RFC of that ABAP name, and returns its node. */
	public static MdNode reversedBapi(MdNode server, String name) throws Exception {
		browseAndReverse(server, "bapi or rfc", name);
		MdNode bapi = null;
		for (Iterator<?> it = server.eAllContents(); it.hasNext();) {
			MdNode node = (MdNode) it.next();
			if (name.equalsIgnoreCase(node.getAttributeValueByShortCode("abapName"))) {
				bapi = node;
			}
		}
		return bapi;
	}

	/** The reverse settings page of the server node in a wizard dialog. */
	public static WizardDialog reverseWizard(MdNode server) {
		return new WizardDialog(null, new Wizard() {
			@Override
			public void addPages() {
				addPage(new SapReverseWizardPage("reverse", server));
			}

			@Override
			public boolean performFinish() {
				return true;
			}
		});
	}

	public static void print(MdNode node, String indent) {
		System.out.println(indent + node.getName() + " [" + node.getDefType() + "] position="
				+ node.getPosition() + " " + node.getAttributes());
		for (MdNode child : node.getNode()) {
			print(child, indent + "  ");
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		String command = args[0];
		String filter = args.length > 2 ? args[2] : "";
		MdNode server = server(System.getProperty("sap.language"));
		if (command.equals("browse")) {
			for (MdNode node : browse(reverse(server), args[1], filter)) {
				print(node, "");
			}
		} else if (command.equals("reverse")) {
			browseAndReverse(server, args[1], filter);
			print(server, "");
		} else if (command.equals("invoke")) {
			Display display = new Display();
			new BapiInvokeAction().run(reversedBapi(server, args[1]), null, new HashMap<>());
			display.dispose();
		} else if (command.equals("wizard")) {
			Display display = new Display();
			int result = reverseWizard(server).open();
			display.dispose();
			if (result == Window.OK) {
				for (MdNode node : browse(reverse(server), args[1], filter)) {
					print(node, "");
				}
			}
		}
		SapConnectionComposite.disConnect(server);
		framework.stop();
	}
}
