/*
 * Holds the state shared by the steps of one merge run: paths derived from the working folder, the
 * parsed merge config, the running step, the app sources, and a string-keyed map for any other
 * data. Steps exchange values through get, put and computeIfAbsent, and sequence counters and the
 * printer nesting level live in that same map. The service loader, setting resolver, merge
 * category and current step stay null until their setters run. The current step's mode decides
 * dry-run behaviour, and exitPipeline stops the run by throwing with this context attached.
 */
package com.drarenor.apphub.tool.context;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.dto.OPSMergeConfig;
import com.drarenor.apphub.tool.exception.PipelineActionExitException;
import com.drarenor.apphub.tool.merge.MergedAppPathManager;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.metadata.MergeCategory;
import com.drarenor.apphub.tool.pipeline.PipelineStep;
import com.drarenor.apphub.tool.pipeline.PipelineStepMode;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;
import com.drarenor.apphub.tool.spi.ToolServiceLoader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Java 模块打包流程上下文，用来在不同 step 之间传递数据
 */
public class AppMergeContext implements PrinterContext {

    //service loader, 用来从class path加载指定指定服务
    private ToolServiceLoader serviceLoader;

    //配置管理类，用来管理CLI上的参数信息，配置文件中的配置信息，以及固定的常量信息
    private ToolSettingResolver settingProvider;

    //配置信息
    private OPSMergeConfig opsMergeConfig;
    //当前执行的step
    private PipelineStep currentStep;

    /** merge cli working folder */
    private Path workingFolder;
    /** path to save the merged application */
    private Path outputPath;

    /**
     * Created once in the constructor and never replaced, rooted at the output folder plus the
     * default merged app name.
     */
    private MergedAppPathManager mergedAppPathManager;

    /**
     * Null until setMergeCategory is called; nothing here derives it.
     */
    private MergeCategory mergeCategory;

    //上下文数据
    private Map<String, Object> data = new HashMap<>();

    /**
     * A null or blank folder is rejected, but opsMergeConfig is stored unchecked and may be null.
     * For working folder "/w", outputPath becomes "/w" joined with FOLDER_OUTPUT, and the merged
     * app path manager sits one level below that.
     */
    public AppMergeContext(String workingFolderPath, OPSMergeConfig opsMergeConfig) {
        if (workingFolderPath == null || workingFolderPath.isBlank())
        {
            throw new IllegalArgumentException("workingFolderPath can not be null or blank!");
        }
        workingFolder = Paths.get(workingFolderPath);
        this.opsMergeConfig = opsMergeConfig;
        outputPath = Paths.get(workingFolderPath, ToolConstants.FOLDER_OUTPUT);
        mergedAppPathManager = new MergedAppPathManager(outputPath.resolve(ToolConstants.DEFAULT_MERGED_APP_NAME));
    }

    public ToolSettingResolver getSettingProvider() {
        return settingProvider;
    }

    public void setSettingProvider(ToolSettingResolver settingProvider) {
        this.settingProvider = settingProvider;
    }

    public Path getWorkingFolder() {
        return workingFolder;
    }

    public MergedAppPathManager getMergedAppPathManager() {
        return mergedAppPathManager;
    }

    public Path getOutputPath() {
        return outputPath;
    }

    public OPSMergeConfig getOPSMergeConfig() {
        return opsMergeConfig;
    }

    public PipelineStep getCurrentStep() {
        return currentStep;
    }
    
    /**
     * Before any step is set, the mode counts as NORMAL, so isDryRun is false.
     */
    public PipelineStepMode getCurrentStepMode()
    {
        if (currentStep == null)
        {
            return PipelineStepMode.NORMAL;
        }
        return currentStep.getMode();
    }

    public void setCurrentStep(PipelineStep currentStep) {
        this.currentStep = currentStep;
    }

    /**
     * Starts as an empty list, so getAppSourceList never returns null.
     */
    private List<AppSource> appSourceList = Collections.emptyList();
    /**
     * Null becomes an empty list; any other list is stored as given, so later changes to the
     * caller's list show through here.
     */
    public void setAppSources(List<AppSource> appSourceList) {
        if (appSourceList == null)
        {
            this.appSourceList = Collections.emptyList();
        }else {
            this.appSourceList = appSourceList;
        }
    }

    /**
     * Callers get a read-only view; trying to modify it throws UnsupportedOperationException.
     */
    public List<AppSource> getAppSourceList() {
        return Collections.unmodifiableList(appSourceList);
    }

    public ToolServiceLoader getServiceLoader() {
        return serviceLoader;
    }

    public void setServiceLoader(ToolServiceLoader serviceLoader) {
        this.serviceLoader = serviceLoader;
    }

    public MergeCategory getMergeCategory() {
        return mergeCategory;
    }

    public void setMergeCategory(MergeCategory mergeCategory) {
        this.mergeCategory = mergeCategory;
    }

    /**
     * The cast is unchecked, so a wrong type surfaces as ClassCastException where the caller
     * assigns the result; a missing key yields null.
     */
    public <T> T get(String key)
    {
        return (T)data.get(key);
    }

    public <T> T get(String key, T defaultValue)
    {
        // containsKey is used rather than a null test, so a key stored with a null value returns
        // null, not the default.
        if (data.containsKey(key))
        {
            return get(key);
        }
        return defaultValue;
    }

    public void put(String key, Object value)
    {
        data.put(key, value);
    }

    /**
     * 增加顺序号
     */
    public int incrementSequenceAndGet(String processKey) {
        //自增
        int currentSeq = get(processKey, 0);
        // The first call for a key reads the default 0 and stores and returns 1; the next returns
        // 2. A non-Integer value already under the key fails the unboxing.
        currentSeq++;
        //更新最新值
        put(processKey, currentSeq);
        return currentSeq;
    }

    public void remove(String key)
    {
        data.remove(key);
    }

    public boolean isDryRun()
    {
        return getCurrentStepMode() == PipelineStepMode.DRY_RUN;
    }

    /**
     * Always throws, so code after a call never runs; the exception keeps this context so handlers
     * can see which step was running.
     */
    public void exitPipeline(String reason) throws PipelineActionExitException {
        throw new PipelineActionExitException(this, reason);
    }

    public <T> T computeIfAbsent(String key, Function<String, Object> mappingFunction)
    {
        // Follows HashMap: an existing value is returned as is, and a null result from the
        // function stores nothing and returns null.
        return (T)data.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public int getLevel() {
        // The level shares the data map under "level", so a put of that key by any step changes
        // the nesting depth.
        return get("level", 0);
    }

    /**
     * 进入下级
     */
    @Override
    public int enterSession() {
        // Increments and stores the level, e.g. 0 becomes 1 and 1 is returned.
        int currentLevel = getLevel();
        currentLevel++;
        put("level", currentLevel);
        return currentLevel;
    }

    /**
     * 退出下级
     */
    @Override
    public int exitSession() {
        // Has no lower bound: an exit without a matching enter takes level 0 to -1.
        int currentLevel = getLevel();
        currentLevel--;
        put("level", currentLevel);
        return currentLevel;
    }
}
