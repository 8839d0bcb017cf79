/*
 * Migrates a page object that carries a MoneyField script into a NumberField object. convert
 * builds a replacement NumberField script from the MoneyField properties. It drops every script
 * whose metadata is MoneyField or derives from it, then rebuilds the page object with the
 * NumberField prototype id and no prototype. changePageObject swaps the rebuilt object into its
 * parent's or page's children list in place. Page objects without a MoneyField script are left
 * unchanged.
 */
package ru.cg.webbpm.packages.base.converters.v3_132;

import java.util.List;
import java.util.stream.Collectors;

import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.studio.core.api.diagnostic.Logger;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class MoneyFieldToNumberFieldConverter implements PageObjectConverter {
    private static final Logger LOGGER = Logger.getInstance(MoneyFieldToNumberFieldConverter.class);
    private static final String NUMBER_FIELD_PROTOTYPE_ID = "312c9663-86b4-4672-97bd-67d313585c00";
    private static final String NUMBER_FIELD_SCRIPT_ID = "a6c37a96-2bfd-40f4-bd4a-a97c3443b9c0";

    private static final String PACKAGE_NAME = "component.field";

    private static final String MONEY_FIELD_NAME = "MoneyField";
    private static final String NUMBER_FIELD_NAME = "NumberField";

    private static final String MONEY_FIELD_PREFIX_KEY = "prefix";
    private static final String MONEY_FIELD_THOUSANDS_SEPARATOR_KEY = "thousandsSeparator";
    private static final String MONEY_FIELD_CENTS_SEPARATOR_KEY = "centsSeparator";
    private static final String MONEY_FIELD_FRACTIONAL_SIZE_KEY = "fractionalSize";

    private static final ClassRef MONEY_FIELD_REF = ClassRef.ts(PACKAGE_NAME, MONEY_FIELD_NAME);
    private static final ClassRef NUMBER_FIELD_REF = ClassRef.ts(PACKAGE_NAME, NUMBER_FIELD_NAME);

    private MetadataManager metadataManager;

    public MoneyFieldToNumberFieldConverter(MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
    }

    @Override
    public void convert(final PageObject pageObject) {
        // Conversion applies only when a MoneyField script is present, and the unguarded get()
        // below relies on this check.
        if (!pageObject.hasScript(MONEY_FIELD_REF)) {
            return;
        }

        final var moneyFieldScript = pageObject.getScript(MONEY_FIELD_REF).get();
        final var numberFieldScript = buildNumberFieldScriptFromMoneyFieldScript(moneyFieldScript);
        // Filtering with isMeOrParent instead of equality also removes scripts whose metadata
        // inherits from MoneyField, so none of them remains beside the new NumberField script.
        final var newScripts = pageObject.getScripts()
                .getAllItems()
                .stream()
                .filter(script -> !script.getMetadata().isMeOrParent(MONEY_FIELD_REF))
                .collect(Collectors.toList());

        newScripts.add(numberFieldScript);

        // The copy keeps the original's other builder settings, sets prototypeId to the
        // NumberField prototype and clears the prototype reference.
        final var newPageObject = PageObject.PageObjectBuilder
                .from(pageObject)
                .prototypeId(NUMBER_FIELD_PROTOTYPE_ID)
                .prototype(null)
                .scripts(newScripts)
                .page(pageObject.getPage().get())
                .build();

        changePageObject(pageObject, newPageObject);

        LOGGER.info("{} converted to {} on page with id={}",
                MONEY_FIELD_NAME, NUMBER_FIELD_NAME, pageObject.getPage().get().getId());
    }

    /**
     * Replaces oldObject with newObject in the children list of its parent page object, or of its
     * page when there is no parent. ListIterator.set keeps the replacement at the original's
     * position, so sibling order is preserved.
     */
    private void changePageObject(final PageObject oldObject, final PageObject newObject) {
        List<PageObject> children = null;

        if (oldObject.getParentPageObject() != null) {
            children = oldObject.getParentPageObject().getChildren();
        } else if (oldObject.getPage().isPresent()) {
            children = oldObject.getPage().get().getChildren();
        } else {
            LOGGER.error("Not found parent for {}", oldObject.getName());
        }

        final var childrenIterator = children.listIterator();

        while (childrenIterator.hasNext()) {
            final var child = childrenIterator.next();

            // Every element equal to oldObject is replaced, not only the first.
            if (child.equals(oldObject)) {
                childrenIterator.set(newObject);
            }
        }
    }

    /**
     * Creates a NumberField script with a fixed script id and the NumberField metadata, seeded
     * with the MoneyField properties. It then maps the money-specific keys onto NumberField keys
     * and removes the money-only keys.
     */
    private Script buildNumberFieldScriptFromMoneyFieldScript(final Script moneyFieldScript) {
        final var numberFieldMetaData = metadataManager.getMetadata(NUMBER_FIELD_REF);
        final var numberFieldScript = new Script(
                NUMBER_FIELD_SCRIPT_ID,
                NUMBER_FIELD_REF,
                null,
                numberFieldMetaData,
                moneyFieldScript.getProperties());

        final var numberFieldProperties = numberFieldScript.getProperties();
        // All three values are read from the MoneyField properties before any key is removed
        // below.
        final var prefix = (String) moneyFieldScript.getProperties().getSimple(MONEY_FIELD_PREFIX_KEY);
        final var separator = (String) moneyFieldScript.getProperties().getSimple(MONEY_FIELD_CENTS_SEPARATOR_KEY);
        final var alternativeSeparator = (String) moneyFieldScript.getProperties().getSimple(MONEY_FIELD_THOUSANDS_SEPARATOR_KEY);

        // A null or empty value adds nothing. For example, prefix "$" yields currencySymbol "$"
        // with currencySymbolIsPrefix true.
        if (prefix != null && !prefix.isEmpty()) {
            numberFieldProperties.put("currencySymbol", prefix);
            numberFieldProperties.put("currencySymbolIsPrefix", true);
        }

        if (separator != null && !separator.isEmpty()) {
            numberFieldProperties.put("decimalSeparator", separator);
        }

        // The thousands separator is carried over as decimalSeparatorAlternative.
        if (alternativeSeparator != null && !alternativeSeparator.isEmpty()) {
            numberFieldProperties.put("decimalSeparatorAlternative", alternativeSeparator);
        }

        // fractionalSize is removed with no NumberField counterpart, so its value is dropped.
        numberFieldProperties.remove(MONEY_FIELD_PREFIX_KEY);
        numberFieldProperties.remove(MONEY_FIELD_THOUSANDS_SEPARATOR_KEY);
        numberFieldProperties.remove(MONEY_FIELD_CENTS_SEPARATOR_KEY);
        numberFieldProperties.remove(MONEY_FIELD_FRACTIONAL_SIZE_KEY);

        // The new script is enabled whatever the MoneyField script's state was.
        numberFieldScript.setEnabled(true);

        return numberFieldScript;
    }
}
