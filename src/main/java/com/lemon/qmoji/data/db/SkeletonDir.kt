/*
 * Realm row describing one skeleton asset directory, written by initSkeleton and read by
 * querySkeletonDir; it is also Serializable.
 */
package com.lemon.qmoji.data.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

/**
 * 描述：皮肤目录，用于存储骨骼皮肤目录等信息
 */

open class SkeletonDir : RealmObject, Serializable {
    /**
     * initSkeleton builds this from gender word, bodily form, type and asset id, so it differs per
     * asset, form, gender and type.
     */
    @PrimaryKey open var id = "";
    /**
     * initSkeleton stores the asset's gender folder followed by its relative path.
     */
    open var skeletonPath: String? = "";
    open var skeletonGender: String? = ""; // 骨骼模型的性别
    /**
     * querySkeletonDir matches this column against the requested gender or neuter.
     */
    open var gender: String? = "";//male female neuter
    open var bodilyForm: String = "";
    open var type: String? = "";
    open var width: Int? = 0; //骨骼模型宽度
    open var height: Int? = 0; //骨骼模型高度
    open var name: String? = ""; //皮肤名称
    open var bodilyFormDisplay: String? = "";//bodyForm 显示名
    open var dirId: Int? = 0; //目录Id

    constructor() : super();
    constructor(
        id: String,
        skeletonPath: String?,
        skeletonGender: String?,
        gender: String?,
        bodilyForm: String,
        type: String?,
        width: Int?,
        height: Int?,
        name: String?,
        bodilyFormDisplay: String?,
        dirId: Int?
    ) : super() {
        this.id = id;
        this.skeletonPath = skeletonPath;
        this.skeletonGender = skeletonGender;
        this.gender = gender;
        this.bodilyForm = bodilyForm;
        this.type = type;
        this.width = width;
        this.height = height;
        this.name = name;
        this.bodilyFormDisplay = bodilyFormDisplay;
        this.dirId = dirId;
    }
}
