package brilato.consensumodel.addon;

/**
 * Stand-in for the framework's add-on that publishes its services to the plug-ins: here only the
 * script service, which the host sets before a model runs.
 */
public class E4DIAddon {

	public static ScriptService aseService;
}
