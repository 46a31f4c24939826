/*
 * Converts a CSV or Excel table of direct debit rows into a SEPA XML file. A column-map properties
 * file sets up an import profile, a table importer reads the input into DirectDebitInitiation
 * beans, and SepaExporter writes them as one batch to the output path. Work happens only when the
 * pain option is given; without it doMain returns without doing anything.
 */
package com.zennofen.cmdline;

import com.zennofen.domain.AbstractBatch;
import com.zennofen.domain.DirectDebitBatch;
import com.zennofen.domain.DirectDebitInitiation;
import com.zennofen.domain.DirectDebitInitiationImportProfile;
import com.zennofen.importer.CsvImporter;
import com.zennofen.importer.ExcelImporter;
import com.zennofen.importer.TableImporter;
import com.zennofen.sepa.SepaExporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ZennofenTool {
	
	private CommandLine commandLine;
	
	/**
	 * Built once in the static block and used both for parsing and for the usage text on a parse
	 * error.
	 */
	private static Options options = null;
	
	private static final String OPTION_CSV = "c";
	private static final String OPTION_CSV_LONG = "csv";

	private static final String OPTION_COLUMNMAP = "m";
	private static final String OPTION_COLUMNMAP_LONG = "map";
	
	private static final String OPTION_EXCEL = "e";
	private static final String OPTION_EXCEL_LONG = "excel";
	
	private static final String OPTION_INPUT = "i";
	private static final String OPTION_INPUT_LONG = "input";
	
	private static final String OPTION_OUTPUT = "o";
	private static final String OPTION_OUTPUT_LONG = "output";
	
	private static final String OPTION_PAIN_008_001_02 = "p812";
	private static final String OPTION_PAIN_008_001_02_LONG = "pain00800102";
	
	static {
		options = new Options();
		options.addOption(OPTION_CSV, OPTION_CSV_LONG, false, "Input file is a CSV file");
		options.addOption(OPTION_COLUMNMAP, OPTION_COLUMNMAP_LONG, true, "Column mapping input file");
		options.addOption(OPTION_EXCEL, OPTION_EXCEL_LONG, false, "Input mode is an Excel file");
		options.addOption(OPTION_INPUT, OPTION_INPUT_LONG, true, "Output file");
		options.addOption(OPTION_OUTPUT, OPTION_OUTPUT_LONG, true, "Output file");
		options.addOption(OPTION_PAIN_008_001_02, OPTION_PAIN_008_001_02_LONG, false, "Generate pain.008.002.01 SEPA XML");
	}
	
	/**
	 * A parse error prints usage to stderr and exits with status 1. Otherwise only the pain option
	 * triggers any work.
	 */
	public void doMain(String[] args) {
		CommandLineParser parser = new DefaultParser();
		try {
			commandLine = parser.parse(options, args);
		} catch (ParseException e) {
			System.err.println("Error parsing arguments: " + e.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java -jar this_jar.jar", options);
			System.exit(1);
		}
		
		// PAIN.008.002.02
		if(commandLine.hasOption(OPTION_PAIN_008_001_02)) {
			generatePain_008_002_02();
		}
	}
	
	/**
	 * Needs -i, -m and -o. A missing one gives a null value that fails inside the try, so it ends
	 * in the same stderr message and exit status 1 as any other error.
	 */
	private void generatePain_008_002_02() {
		try {
			// Checks readability up front so an unreadable input fails with a clear message before
			// the column map is read.
			final File input = new File(commandLine.getOptionValue(OPTION_INPUT));
			if (!input.canRead()) {
				throw new FileNotFoundException("Cannot read input file " + input);
			}
			final Properties columnMap = new Properties();
			try (Reader reader = Files.newBufferedReader(Paths.get(commandLine.getOptionValue(OPTION_COLUMNMAP)))) {
				columnMap.load(reader);
			}
			final DirectDebitInitiationImportProfile profile = new DirectDebitInitiationImportProfile();
			// Keys that name a writable bean property of the profile are set through BeanUtils,
			// which converts the string to the property's type. Every other key is passed to
			// setColumn as a column mapping.
			for (String property : columnMap.stringPropertyNames()) {
				if (PropertyUtils.isWriteable(profile, property)) {
					BeanUtils.setProperty(profile, property, columnMap.getProperty(property));
				} else {
					profile.setColumn(property, columnMap.getProperty(property));
				}
			}
			// -e selects the Excel importer; anything else, including -c or neither flag, falls
			// back to CSV.
			final TableImporter<DirectDebitInitiation> importer = commandLine.hasOption(OPTION_EXCEL)
					? new ExcelImporter<>(input, profile, null, DirectDebitInitiation.class)
					: new CsvImporter<>(input, profile, DirectDebitInitiation.class);
			importer.parse();
			final DirectDebitBatch batch = new DirectDebitBatch();
			// Each run gets a fresh message id. The initiating party name is then taken from the
			// first row's creditor name, and is left unset when there are no rows.
			batch.setMsgId(AbstractBatch.newMsgId());
			// the creditor initiates the collection
			importer.getBeans().stream().findFirst().ifPresent(e -> batch.setInitgPty_Nm(e.getCdtr_Nm()));
			// The output file is created or replaced with the exported XML.
			Files.write(Paths.get(commandLine.getOptionValue(OPTION_OUTPUT)),
					SepaExporter.exportDirectDebits(batch, importer.getBeans(), null));
		} catch (Exception e) {
			System.err.println("Cannot generate SEPA XML: " + e.getMessage());
			System.exit(1);
		}
	}
	
	public static void main(String[] args) {
		ZennofenTool tool = new ZennofenTool();
		tool.doMain(args);
	}
}
