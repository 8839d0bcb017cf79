/*
 * Folds a SignPlugin script of one page object into the "plugin" property of its SignVerification
 * script and marks the plugin script removed. The constructor checks once, via MetadataUtils,
 * whether the three needed classes are absent from the metadata. convert then locates both scripts
 * through PageObjectUtils and calls the move step only when both are present.
 */
package ru.cg.webbpm.packages.base.converters.v4_2;

import java.lang.invoke.MethodHandles;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cg.webbpm.packages.base.converters.util.MetadataUtils;
import ru.cg.webbpm.packages.base.converters.util.PageObjectUtils;
import ru.cg.webbpm.packages.base.converters.util.ScriptUtils;
import ru.cg.webbpm.script_metadata.models.ClassRef;
import ru.cg.webbpm.script_metadata.models.FieldMetadata;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.PageObject;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.beans.Script;
import ru.cg.webbpm.studio.subsystems.page_designer.serialization.api.migration.PageObjectConverter;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.ComplexValue;
import ru.cg.webbpm.studio.subsystems.script_editor.serialization.api.bean.PropertyValue;
import ru.cg.webbpm.studio.subsystems.scripting.compile.api.MetadataManager;

public class SignVerificationConverter implements PageObjectConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final MetadataManager metadataManager;
	/**
	 * Fixed at construction; when true, convert does nothing for any page object handed to this
	 * instance.
	 */
	private final boolean outdatedClassRef;

	private static final ClassRef SIGN_VERIFICATION_CLASS_REF = ClassRef.ts("webbpm.electronic_sign", "SignVerification");
	private static final ClassRef SIGN_PLUGIN_CLASS_REF = ClassRef.ts("webbpm.electronic_sign.plugin_api", "SignPlugin");
	private static final ClassRef CADES_PLUGIN_API_CLASS_REF = ClassRef.ts("webbpm.electronic_sign.plugin_api.crypto_pro", "CadesPluginApi");

	private static final String PLUGIN_PROPERTY_NAME = "plugin";
	private static final String HASH_ALGORITHM_PROPERTY_NAME = "hashAlgorithm";
	private static final String HASH_ALGORITHM_DEFAULT_VALUE = "CP_GOST_3411_2012_256";

	public SignVerificationConverter(
			final MetadataManager metadataManager
	) {
		this.metadataManager = metadataManager;

		ClassRef[] classRefs = new ClassRef[] {
				SIGN_VERIFICATION_CLASS_REF,
				SIGN_PLUGIN_CLASS_REF,
				CADES_PLUGIN_API_CLASS_REF
		};

		this.outdatedClassRef = MetadataUtils.checkAbsenceOfScriptFromMetadata(classRefs, metadataManager, LOGGER);
	}

	@Override
	public void convert(PageObject pageObject) {
		// Removed page objects and outdated metadata both end conversion before any script lookup.
		if (pageObject.isRemoved() || outdatedClassRef) {
			return;
		}

		Optional<Script> signVerificationScriptOptional = PageObjectUtils.getScriptWithInheritedClassRef(pageObject, SIGN_VERIFICATION_CLASS_REF, metadataManager);
		// Unlike the button converter, no RPC script is needed; only the SignVerification script
		// must be found.
		if (signVerificationScriptOptional.isEmpty()) {
			return;
		}

		Optional<Script> signPluginScriptOptional = PageObjectUtils.getScriptWithInheritedClassRef(pageObject, SIGN_PLUGIN_CLASS_REF, metadataManager);
		signPluginScriptOptional.ifPresent(script -> moveSignPluginImplToVerification(signVerificationScriptOptional.get(), script));
	}

	private void moveSignPluginImplToVerification(Script signVerificationScript, Script signPluginScript) {
		// Builds the property from the verification class's "plugin" field metadata and sets its
		// implementation to the plugin script's own class ref.
		FieldMetadata pluginFieldMetadata = metadataManager.getMetadata(SIGN_VERIFICATION_CLASS_REF).getField(PLUGIN_PROPERTY_NAME);
		PropertyValue pluginPropertyValue = new PropertyValue(pluginFieldMetadata);
		pluginPropertyValue.setImplRef(signPluginScript.getClassRef());
		// Only CadesPluginApi inheritors carry settings across: their property set, with
		// hashAlgorithm added, becomes the complex value, while any other plugin is referenced by
		// class alone.
		if (ScriptUtils.isInherited(signPluginScript, CADES_PLUGIN_API_CLASS_REF, metadataManager)) {
			ComplexValue signPluginScriptProperties = signPluginScript.getProperties();
			signPluginScriptProperties.put(HASH_ALGORITHM_PROPERTY_NAME, HASH_ALGORITHM_DEFAULT_VALUE);
			pluginPropertyValue.setComplex(signPluginScriptProperties);
		}

		signVerificationScript.getProperties()
				.put(PLUGIN_PROPERTY_NAME, pluginPropertyValue);
		// Set only after the plugin's class and settings are attached to the verification script.
		signPluginScript.setRemoved(true);
	}
}
