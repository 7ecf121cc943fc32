/*
 * Manages one YAML file in a plugin's data folder. A language code is read once per plugin from
 * config.yml and cached. That file is created on first run from the jar or from a built-in text,
 * and a non-English language from an old settings.yml is carried into it. Localized files live
 * under lang/<LANG>/. load moves an old flat file into lang/EN/ and, if the file is missing,
 * copies the packaged default from the best source. It then parses the file and can fill in keys
 * missing from the packaged defaults, together with their comments. A file that fails to parse is
 * flagged, so save never writes over it and only in-memory defaults are used.
 */
package net.beltaza.trade.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file of a plugin - with its packaged defaults, reload and a safe save.
 */
public class ConfigFile {

    /** The fallback language. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The one file that lies straight in the plugin folder: the switch for the language. */
    private static final String TOGGLE = "config.yml";

    /**
     * Maps a plugin name to its language. computeIfAbsent makes config.yml be read only once per
     * plugin name while the class is loaded.
     */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();
    /**
     * Entries of the form plugin/language whose missing-translation warning has already been
     * logged.
     */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();
    /**
     * Entries of the form plugin/path whose "old flat file is no longer read" warning has already
     * been logged.
     */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    /**
     * The path relative to the data folder. For example, path x.yml with language DE gives
     * lang/DE/x.yml, while a shared file keeps x.yml.
     */
    private final String realPath;
    private final File file;
    /**
     * Set when the file could not be parsed or read. It stops both filling in defaults and save.
     */
    private boolean kaputt;
    private YamlConfiguration config;

    /** A plugin's own file - it lives under lang/ in the folder of the configured language. */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // language(plugin) runs here, so constructing the first localized file of a plugin can
        // create config.yml.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), this.realPath);
    }

    /**
     * A file without a language prefix - it lives at its own path in the plugin folder.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /**
     * The language this plugin runs in. Read once, from the {@code language} key in config.yml.
     */
    public static String language(Plugin plugin) {
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    /** Creates config.yml the first time round and hands back the language in it. */
    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);
        if (!toggle.exists()) {
            // The data folder may not exist yet on first start, and the toggle file below needs
            // it.
            plugin.getDataFolder().mkdirs();

            // A language already set in an old settings.yml moves along into the new file.
            String alt = alteSprache(plugin);

            // The jar's own config.yml is preferred; the built-in text is used only if the jar has
            // none. Either way, setzeSprache can only swap the exact text "language: EN".
            if (plugin.getResource(TOGGLE) != null) {
                plugin.saveResource(TOGGLE, false);
                if (alt != null) setzeSprache(plugin, toggle, alt);
            } else {
                schreibeStandardToggle(plugin, toggle);
                if (alt != null) setzeSprache(plugin, toggle, alt);
            }
        }
        // A missing key yields DEFAULT_LANGUAGE. If the toggle could not be written at all, no key
        // is found and the same default applies.
        String wert = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
        // Normalizes the value: " de " becomes "DE", and an empty or blank value becomes
        // DEFAULT_LANGUAGE.
        return wert == null || wert.isBlank() ? DEFAULT_LANGUAGE : wert.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * The language from an old settings.yml: {@code language: DE}.
     */
    private static String alteSprache(Plugin plugin) {
        File old = new File(plugin.getDataFolder(), "settings.yml");
        if (!old.isFile()) return null;
        String wert = YamlConfiguration.loadConfiguration(old).getString("language");
        if (wert == null || wert.isBlank()) return null;
        wert = wert.trim().toUpperCase(Locale.ROOT);
        // Only a value that moves us away from the new default is worth keeping - saying English says nothing.
        return wert.equals(DEFAULT_LANGUAGE) ? null : wert;
    }

    /** Rewritten with a plain string replace, not through YamlConfiguration - that would throw every comment away. */
    private static void setzeSprache(Plugin plugin, File toggle, String wert) {
        try {
            String text = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            // Replaces every occurrence of that exact text; a file that spells the key differently
            // keeps its content.
            text = text.replace("language: " + DEFAULT_LANGUAGE, "language: " + wert);
            Files.writeString(toggle.toPath(), text, StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + wert + ") over into " + TOGGLE + ".");
        } catch (IOException e) {
            // Not fatal: the plugin runs in English then. Say how to set the language by hand.
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + wert + " in " + TOGGLE + " yourself.");
        }
    }

    /** Last resort when the jar has no config.yml: the toggle has to exist, or the language has nowhere to live. */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {
        // The built-in toggle. It holds "language: EN", which setzeSprache looks for, and the
        // menus.placeholderapi switch.
        String text = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            Files.writeString(toggle.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning(TOGGLE + " liess sich nicht anlegen: " + e + " - ich bleibe auf "
                    + DEFAULT_LANGUAGE + ".");
        }
    }

    /**
     * load() fuer Dateien, in denen neben dem Standard auch der Kaeufer eigene Eintraege halten darf.
     * {@code ohneNachreichen}: Schluessel, unter denen nichts aus dem Standard nachgereicht wird,
     * solange unter ihnen etwas steht.
     */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * Stores the prefixes before delegating, and a null array means none. They stay on this
     * object, so a later load(boolean) call uses them too.
     */
    public ConfigFile load(boolean ergaenzen, String... ohneNachreichen) {
        this.eigeneAbschnitte = ohneNachreichen == null ? new String[0] : ohneNachreichen;
        return load(ergaenzen);
    }

    /** true, wenn der Schluessel unter einem eigenen Abschnitt des Kaeufers haengt. */
    private static boolean gehoertDemKaeufer(String key, Set<String> eigeneAbschnitte) {
        for (String praefix : eigeneAbschnitte) {
            // Matches the prefix itself or any key beneath it: "menu" matches "menu" and "menu.a",
            // but not "menus.a".
            if (key.equals(praefix) || key.startsWith(praefix + ".")) return true;
        }
        return false;
    }

    /** Dateien, deren Ergaenzung in diesem Lauf schon gemeldet wurde. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Belegt? Nur wenn der Schluessel da ist UND etwas darunter steckt.
     * Ein leerer Block zaehlt nicht - unter ihm wird der Standard wieder nachgereicht.
     */
    private boolean istBelegt(String schluessel) {
        if (!config.contains(schluessel)) return false;
        ConfigurationSection abschnitt = config.getConfigurationSection(schluessel);
        // A plain value counts as filled. A section counts only if it has direct children, so
        // "items: {}" is treated as unfilled and receives defaults again.
        return abschnitt == null || !abschnitt.getKeys(false).isEmpty();
    }

    /** Nimmt nur eigene Abschnitte mit, die etwas enthalten - ein leerer Block zaehlt nicht. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> vorhanden = new HashSet<>();
        for (String praefix : eigeneAbschnitte) {
            if (istBelegt(praefix)) vorhanden.add(praefix);
        }
        return vorhanden;
    }

    public ConfigFile load(boolean ergaenzen) {
        // Migration runs first, so a file just moved to its lang path is found as existing and is
        // not recreated from the jar.
        holeAlteDatei();

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String quelle = quelle();
            // If no source exists anywhere, no file is written and the configuration below stays
            // empty.
            if (quelle != null) schreibe(quelle);
        }
        // Each load starts from a fresh configuration and flag, so neither values nor a YAML error
        // from an earlier load linger.
        config = new YamlConfiguration();
        kaputt = false;
        try {
            // A missing file is not an error; config simply stays empty.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException e) {
            kaputt = true;

            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it."
                    + " Fix the error and reload.");

            // Defaults fuer den Rest des Starts - geschrieben wird nichts mehr.
            String quelle = quelle();
            if (quelle != null) {
                // The packaged defaults are loaded into memory only. Any failure here is ignored,
                // leaving config empty or partly filled.
                try (InputStream in = plugin.getResource(quelle)) {
                    if (in != null) config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException | InvalidConfigurationException ignored) {
                }
            }
        } catch (IOException e) {
            kaputt = true;

            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        // Filling in runs only when asked for and only if the file parsed and was read.
        if (ergaenzen && !kaputt) ergaenze();
        return this;
    }

    /**
     * Woher der Standard kommt - und wo er in der eigenen Sprache fehlt, die englische Vorlage.
     */
    private String quelle() {
        // Sources are tried in this order: own language in the jar, then the English template,
        // then the flat resource, else null. With DE and only lang/EN/x.yml packaged, the result
        // is lang/EN/x.yml and a single warning.
        if (plugin.getResource(realPath) != null) return realPath;

        String weicher = "lang/" + DEFAULT_LANGUAGE + "/" + this.path;
        // Skipped when realPath already is the English path, because the first check covered it.
        if (!realPath.equals(weicher) && plugin.getResource(weicher) != null) {
            // Einmal melden, nicht bei jedem load(): ein reload() darf den Spam nicht verdoppeln.
            String sprache = plugin.getName() + "/" + language(plugin);
            if (gewarnt.add(sprache)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin"
                        + " - using English. Set language: EN in config.yml to silence this.");
            }
            return weicher;
        }

        // Zuletzt: die Datei flach im Jar.
        return plugin.getResource(this.path) != null ? this.path : null;
    }

    /** Legt eine Datei frisch an. Eine Vorlage aus einem anderen Ordner landet unter dem eigenen Pfad. */
    private void schreibe(String quelle) {
        // The source matches the file's own path, so saveResource copies it as is; false means it
        // never overwrites.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream in = plugin.getResource(quelle)) {
            // A template from another folder is copied to this file's own path, for example
            // lang/EN/x.yml to lang/DE/x.yml.
            if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    private void ergaenze() {
        // Defaults from the file's own source are applied first, so its values win over the
        // English template for keys both contain.
        boolean neu = ergaenzeAus(quelle());
        // Dazu die englische Vorlage, falls die eigene einen Schluessel nicht kennt.
        String weicher = "lang/" + DEFAULT_LANGUAGE + "/" + this.path;
        // Skipped when the source already is the English template, because reading it twice would
        // add nothing.
        if (!weicher.equals(quelle()))
            neu |= ergaenzeAus(weicher);

        // Gemeldet und gespeichert wird nur beim ersten Besuch der Datei in diesem Lauf - nicht bei jedem reload().
        boolean erstmals = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (neu && erstmals) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /**
     * Holt fehlende Schluessel aus einem Buendel nach. {@code true}, wenn etwas kam.
     */
    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) return false;
        InputStream in = plugin.getResource(quelle);
        if (in == null) return false;
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        // Computed before any key is added, so defaults set during this loop do not make an empty
        // owner section count as filled.
        Set<String> eigene = vorhandeneEigeneAbschnitte();
        boolean neu = false;
        // getKeys(true) lists every nested path, such as "a", "a.b" and "a.b.c".
        for (String key : defaults.getKeys(true)) {
            // Sections are skipped because setting their leaf keys creates them; an empty section
            // in the defaults is therefore never added.
            if (defaults.isConfigurationSection(key)) continue;
            // Was die Datei schon hat, bleibt wie es ist.
            if (config.contains(key)) continue;

            // Eigene Abschnitte des Kaeufers bekommen keine Standards dazu.
            if (gehoertDemKaeufer(key, eigene)) continue;
            config.set(key, defaults.get(key));

            // Kommentare kommen mit - sonst lernt man den Schluessel kennen und nicht was er kann.
            config.setComments(key, defaults.getComments(key));
            neu = true;
        }
        return neu;
    }

    /**
     * Zieht eine Datei, die noch flach im Plugin-Ordner liegt, nach lang/EN/ um.
     * <p>
     * Liegt dort schon eine, bleibt die alte liegen und das Log sagt, dass sie nicht mehr gelesen wird.
     */
    private void holeAlteDatei() {
        // realPath equals path only for shared files, which have no language folder to move into.
        if (realPath.equals(path)) return; // geteilte Datei - ohne Sprachordner
        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) return;

        // The move always goes to lang/EN/, whatever language is configured.
        File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        // If both files exist, neither is touched; the lang copy is the one that load reads.
        if (neu.exists()) {
            // Beide da: wir sagen das nur - raten ist hier Schaden.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. Edit"
                        + " " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }

        try {
            neu.getParentFile().mkdirs();
            // ATOMIC_MOVE fails with an IOException where the filesystem cannot do it. The catch
            // below then logs it, and load carries on from the packaged defaults.
            Files.move(alt.toPath(), neu.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                    + " - that is where anything with text in it lives now.");
            // With a language other than EN, the moved file is not realPath, so load then creates
            // realPath fresh from the jar.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                // Die Datei ist damit umgezogen - aber bewegen heisst nie uebersetzen. Sagen, was zu tun ist.
                plugin.getLogger().warning("You run language: " + language(plugin)
                        + ", so " + realPath + " was created fresh from the plugin."
                        + " Anything you had changed is kept in lang/" + DEFAULT_LANGUAGE + "/" + path
                        + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // config stays null until load has run once.
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    /** Speichert - aber nie eine Datei, die beim Laden kaputt war. */
    public void save() {
        // Writing now would replace the user's broken file with the in-memory defaults.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath
                    + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            // Saves the in-memory configuration, including any values and comments that were
            // filled in from the defaults.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /** The packaged path, without the language folder. */
    public String path() {
        return path;
    }

    /** Where on disk it actually lives: with the language folder in front. */
    public String realPath() {
        return realPath;
    }
}
