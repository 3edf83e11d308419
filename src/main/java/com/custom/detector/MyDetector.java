/*
 * Reports variables and fields whose generic type is java.util.Map, or a class implementing it,
 * when the first type argument is a class listed in a resource file or a superclass of one. The
 * first visitField or visitMethod call reads that file once, through populatePossibleKeys, into
 * possibleKey. Map-typed fields are only remembered by visitField; sawOpcode reports each PUTFIELD
 * or PUTSTATIC storing into one of them. Local variables are checked and reported directly in
 * visitMethod from the method's local variable type table. visitClassContext must run first, since
 * it sets jClass and constantPoolGen used by the later calls.
 */
package com.custom.detector;

import static org.apache.bcel.Const.PUTFIELD;
import static org.apache.bcel.Const.PUTSTATIC;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.BytecodeScanningDetector;
import edu.umd.cs.findbugs.SourceLineAnnotation;
import edu.umd.cs.findbugs.ba.ClassContext;
import edu.umd.cs.findbugs.ba.XField;
import edu.umd.cs.findbugs.visitclass.PreorderVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TreeSet;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTypeTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;

public class MyDetector extends BytecodeScanningDetector {

    private final BugReporter bugReporter;
    /**
     * Matching fields gathered by visitField; the list is never cleared, so fields stay matched
     * for stores in later classes too.
     */
    private final ArrayList<XField> fieldList = new ArrayList<>();
    /**
     * Key signatures in "Lpkg/Name;" form; filled once per detector instance.
     */
    private final ArrayList<String> possibleKey = new ArrayList<>();
    /**
     * Set after the first load so the resource file is read only once, whichever class comes
     * first.
     */
    private boolean already = false;
    private JavaClass jClass;
    /**
     * Built from the current class's constant pool, so MethodGen in visitMethod can resolve that
     * class's constants.
     */
    private ConstantPoolGen constantPoolGen;

    public MyDetector(BugReporter bugReporter) {
        this.bugReporter = bugReporter;
    }

    @Override
    public void visitClassContext(ClassContext classContext) {
        if (classContext != null) {
            jClass = classContext.getJavaClass();
            constantPoolGen = new ConstantPoolGen(jClass.getConstantPool());
        }
        super.visitClassContext(classContext);
    }

    @Override
    public void visitMethod(Method method) {
        // Needs jClass, so it depends on visitClassContext having run for this class.
        populatePossibleKeysIfNotAlready();
        MethodGen methodGen = new MethodGen(method, method.getName(), constantPoolGen);
        LocalVariableTypeTable localVariableTypeTable = methodGen.getLocalVariableTypeTable();
        // The table exists only for methods that have generic locals and were compiled with debug
        // info.
        if(localVariableTypeTable != null){
            LocalVariable[] localVariables = localVariableTypeTable.getLocalVariableTypeTable();
            for(LocalVariable localVariable : localVariables){
                String sigName = localVariable.getSignature();
                // For "Ljava/util/Map<Ljava/lang/String;Ljava/lang/Integer;>;" this gives key
                // "Ljava/lang/String;" and type "Ljava/util/Map;".
                String key = getKeySignature(sigName);
                String type = getType(sigName);
                if(key == null || type == null){
                    continue;
                }
                if(possibleKey.contains(key) && isSubClassOfMap(className(type))){
                    // Reported at the line where the variable's scope begins, not at every store.
                    SourceLineAnnotation s = getSourceLine(this, localVariable.getStartPC(), method);
                    bugReporter.reportBug(new BugInstance(this, "MAP_KEY_UNEXPECTED", NORMAL_PRIORITY).addClass(this).addMethod(this)
                            .addString(localVariable.getName()).addSourceLine(s));
                }
            }
        }
    }

    private SourceLineAnnotation getSourceLine(PreorderVisitor visitor, int startPC, Method method) {
        String className = visitor.getDottedClassName();
        String sourceFile = visitor.getSourceFile();
        // A local's range starts right after the instruction that first stores into it, so one
        // byte earlier lands inside that store; the clamp keeps pc 0, where parameters start, from
        // going negative.
        startPC--;
        startPC = Math.max(startPC, 0);
        LineNumberTable lineNumberTable = method.getLineNumberTable();
        final int startLine = lineNumberTable.getSourceLine(startPC);

        return new SourceLineAnnotation(className, sourceFile, startLine, startLine, startPC, startPC);
    }

    @Override
    public void visitField(Field obj) {
        populatePossibleKeysIfNotAlready();
        String sigName = obj.getGenericSignature();
        // Fields of non-generic types have no generic signature.
        if(sigName == null){
            return;
        }
        String key = getKeySignature(sigName);
        String type = getType(sigName);
        if(key == null || type == null){
            return;
        }
        if(possibleKey.contains(key) && isSubClassOfMap(className(type))) {
            // Records the field being visited now, so stores into it can be matched later in
            // sawOpcode.
            fieldList.add(getXField());
        }
    }

    @Override
    public void sawOpcode(int seen) {
        switch (seen) {
            case PUTSTATIC:
            case PUTFIELD:
                for (XField f : fieldList) {
                    // Matches the stored field, resolved to the class declaring it. Equal fields share
                    // their descriptor, which visitField already found to be a Map.
                    if(!f.equals(getXFieldOperand())){
                        continue;
                    }
                    reportBug(f.getName());
                    // One report per store.
                    break;
                }
                break;
            default:
        }
    }

    private void reportBug(String name) {
        // addSourceLine(this) takes the line of the instruction being scanned, that is, the store
        // itself.
        bugReporter.reportBug(new BugInstance(this, "MAP_KEY_UNEXPECTED", NORMAL_PRIORITY).addClass(this).addString(name).addSourceLine(this));
    }

    private String getKeySignature(String genericSignature){
        // The key runs from the first '<' through the first ';', so it is the first type argument
        // only when that argument has no type arguments of its own.
        int index = genericSignature.indexOf('<');
        int keyEnd = genericSignature.indexOf(';');
        if(index>=0 && keyEnd >=0){
            return genericSignature.substring(index + 1, keyEnd + 1);
        }
        return null;
    }

    private boolean isSubClassOfMap(String className){
        TreeSet<String> typeNames = new TreeSet<>();
        try {
            JavaClass typeClass = Repository.lookupClass(className);
            // The lookup name is the declared type plus every interface found through it, so a
            // class implementing Map, directly or through superclasses, matches too.
            JavaClass[] interfaces = typeClass.getAllInterfaces();
            typeNames.add(typeClass.getClassName());
            for (JavaClass cls : interfaces) {
                typeNames.add(cls.getClassName());
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if(typeNames.contains("java.util.Map")){
            return true;
        }
        return false;
    }

    private String getType(String genericSignature){
        int index = genericSignature.indexOf('<');
        if(index < 0){
            return null;
        }
        // Drops the type arguments and closes the descriptor again, e.g.
        // "Ljava/util/HashMap<...>;" becomes "Ljava/util/HashMap;".
        return genericSignature.substring(0,index).concat(";");
    }

    private void populatePossibleKeys(SourceLineAnnotation s){
        // The source path of the first visited class is the base for locating the resource file.
        String path = s.getRealSourcePath();
        TreeSet<String> keyClass = new TreeSet<>();
        ArrayList<String> classnames = new ArrayList<>();
        String resourcePath = getResourcePath(path, getDottedClassName());
        Scanner sc;
        try {
            sc = new Scanner(new File(resourcePath));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        while(sc.hasNextLine()){
            // Each line is taken as one dotted class name; a blank or unknown line fails the
            // lookup below and stops analysis with a RuntimeException.
            classnames.add(sc.nextLine());
        }
        sc.close();

        try {
            for(String classname : classnames) {
                JavaClass forbiddenClass = Repository.lookupClass(classname);
                JavaClass[] superclasses = forbiddenClass.getSuperClasses();
                // the listed class and all its superclasses count as unexpected keys
                keyClass.add(qualifiedName(forbiddenClass.getClassName()));
                for (JavaClass superclass : superclasses) {
                    keyClass.add(qualifiedName(superclass.getClassName()));
                }
            }
            possibleKey.addAll(keyClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /* Convert a class name to a qualified class name.  Doesn't handle
        * arrays or primitives.
        *
        * An example is converting "java.io.File" to "Ljava/io/File;"
        */

    private String qualifiedName(String className) {
        return 'L' + className.replace('.', '/') + ';';
    }

    /* Convert a qualified class name to a class name.  Doesn't handle
           * arrays or primitives.
           *
           * An example is converting "Ljava/io/File;" to "java.io.File"
           */

    private String className(String qualifiedName){
        return qualifiedName.substring(1, qualifiedName.length() - 1).replace('/', '.');
    }

    private String getResourcePath(String path, String dottedClassName){
        // Package segments plus one, e.g. "com.custom.app.Foo" gives 4.
        int cnt=1;
        for(int i=0;i<dottedClassName.length();i++){
            if(dottedClassName.charAt(i)=='.'){
                cnt++;
            }
        }
        path = path.replace('\\','/');
        int i = path.length()-1;
        // For "/proj/src/main/java/com/custom/app/Foo.java" and cnt 4, five slashes are passed,
        // leaving i at the end of "main"; the result is "/proj/src/main/resources/className.txt".
        while(i>=0 && cnt>=0){
            if(path.charAt(i)=='/'){
                cnt--;
            }
            i--;
        }
        return path.substring(0,i+1)+'/'+"resources/className.txt";
    }

    private void populatePossibleKeysIfNotAlready(){
        if (!already){
            // A line-1 annotation is enough here; it is only used to resolve the class's real
            // source path.
            SourceLineAnnotation s = new SourceLineAnnotation(jClass.getClassName(), getSourceFile(), 1, 1, 1, 1);
            populatePossibleKeys(s);
            already=true;
        }
    }

}
