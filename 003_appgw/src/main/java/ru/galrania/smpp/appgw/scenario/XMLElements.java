/*
 * Names of the XML elements and attributes that describe scenario configuration. The root
 * scenarios element holds scenario elements, each with id, active flag, channel, resources and
 * error-page attributes. Under a scenario are pre- and post-processors, an error handler, page and
 * executor sets included by file, pages made of segments, named executors, resource bundles with
 * typed values, and name/value init parameters. Interface fields are implicitly public static
 * final, so changing a value changes the tag or attribute name wherever these constants are used.
 */
package ru.galrania.smpp.appgw.scenario;

public interface XMLElements {

	final String scenariosElement = "scenarios";
	final String scenarioElement = "scenario";
	final String scenarioAttributeId = "id";
	final String scenarioAttributeActive = "active";
	final String scenarioAttributeUssd = "ussd";
	final String scenarioAttributeSms = "sms";
	final String scenarioAttributeResources = "resources";
	final String scenarioAttributeGlobalErrorPage = "globalErrorPage";
	final String scenarioAttributeWrongShortcutPage = "wrongShortcutPage";

	/**
	 * Each processor, error handler and executor element names its implementation through an
	 * attribute whose value is "class".
	 */
	final String scenarioPreProcessorElement = "scenarioPreProcessor";
	final String scenarioPreProcessorAttributeClass = "class";

	final String scenarioPostProcessorElement = "scenarioPostProcessor";
	final String scenarioPostProcessorAttributeClass = "class";

	final String errorHandlerElement = "errorHandler";
	final String errorHandlerAttributeClass = "class";

	/**
	 * execSet and pageSet share one "file" attribute naming the file to include.
	 */
	final String execSetElement = "execSet";
	final String pageSetElement = "pageSet";
	final String setElementAttributeFile = "file";

	final String pageElement = "page";
	final String pageAttributeId = "id";
	/**
	 * A page carries two separate error attributes, errorPageId and errorPage, alongside the
	 * scenario-level globalErrorPage and wrongShortcutPage.
	 */
	final String pageAttributeErrorPageId = "errorPageId";
	final String pageAttributeErrorPage = "errorPage";
	final String pageAttributeQuestion = "question";
	final String pageAttributeShortcut = "shortcut";
	final String pageCommandType = "commandType";

	final String pagePreProcessorElement = "pagePreProcessor";
	final String pagePreProcessorAttributeClass = "class";


	final String pagePostProcessorElement = "pagePostProcessor";
	final String pagePostProcessorAttributeClass = "class";

	final String pageExecutorElement = "pageExecutor";
	final String pageExecutorAttributeName = "name";

	final String segmentElement = "segment";
	/**
	 * The four segment attributes correspond to Segment's optional types. The XML uses "next"
	 * where Segment uses "expected", and Segment.toString prints the same labels.
	 */
	final String segmentAttributeTrType = "trType";
	final String segmentAttributeContentType = "ctType";
	final String segmentAttributeNextTrType = "nextTrType";
	final String segmentAttributeNextContentType = "nextCtType";

	final String segmentExecutorElement = "segmentExecutor";
	final String segmentExecutorAttributeName = "name";

	final String dataElement = "data";
	final String commandElement = "command";
	final String commandAttributeName = "name";
	final String commandAttributeTarget = "target";

	final String executorElement = "executor";
	final String executorElementAttributeName = "name";
	final String executorElementAttributeClass = "class";

	final String resourcesElement = "resources";
	final String bundleElement = "bundle";
	final String bundleElementAttributeName = "name";
	final String bundleElementAttributeValue = "value";

	/**
	 * Typed value elements, distinguished by tag. Only date takes an extra attribute, its format.
	 */
	final String strElement = "str";
	final String intElement = "int";
	final String longElement = "long";
	final String doubleElement = "double";
	final String dateElement = "date";

	final String dateAttributeFormat = "format";

	/**
	 * Init parameters are plain name/value attribute pairs.
	 */
	final String initParamElement = "initParam";
	final String initParamAttributeName = "name";
	final String initParamAttributeValue = "value";
}
