/*
 * Holds the path settings and turns them into File objects. root, or the JVM's user.dir when root
 * is null, plus an optional submodule gives the base directory. The proto and output directories
 * are resolved against that base on every call.
 */
package cn.rallara.protogen.config;

import lombok.Builder;
import lombok.Getter;

import java.io.File;

@Getter
@Builder
public class BaseConfig {
    private String root;            // 根目录
    private String submodule;       // 子模块路径
    /**
     * Taken relative to getRootDirectory(), e.g. root "/work", submodule "api" and
     * "src/main/proto" give /work/api/src/main/proto.
     */
    private String protoDirectory;  // 相对模块路径
    private String outputJavaDirectory; // 输出目录

    /**
     * 获取根目录文件对象。
     *
     * @return 返回根目录的文件对象。
     * 如果root属性不为空，则根据root和submodule属性构造文件路径并返回相应的文件对象；
     * 如果root属性为空，则使用当前用户工作目录作为基准，构造文件路径并返回相应的文件对象。
     */
    public File getRootDirectory() {
        // 检查root属性是否为空
        if (root != null) {
            // 检查submodule属性是否为空
            return (submodule != null) ? new File(root, submodule) : new File(root);
        } else {
            // 获取当前用户工作目录
            String root = System.getProperty("user.dir") + "/";
            // 检查submodule属性是否为空
            return (submodule != null) ? new File(root, submodule) : new File(root);
        }
    }

    /**
     * 获取Proto源文件的根目录文件对象。
     *
     * @return 返回Proto源文件根目录的文件对象。
     * 此方法通过组合根目录和proto目录获取文件对象。
     */
    public File getProtoSourceRootFile() {
        // protoDirectory must be set, since File's constructor rejects a null child with
        // NullPointerException.
        return new File(getRootDirectory(), protoDirectory);
    }

    /**
     * 获取输出目录的文件对象。
     *
     * @return 返回对应于输出Java目录的File对象。
     * 此方法基于根目录和配置中的输出Java目录创建一个File对象，
     * 这个File对象可以用来定位和管理输出目录。
     */
    public File getOutputDirectoryFile() {
        return new File(getRootDirectory(), outputJavaDirectory);
    }
}
