package com.norsatix.http_client.body

import com.squareup.okhttp.MediaType
import com.squareup.okhttp.MultipartBuilder
import java.io.File

/**
 * Multipart form request body made of file parts
 */
class MultipartRequestBody : RequestBody {
    private val formDataList: MutableList<FormData>

    constructor() {
        this.formDataList = mutableListOf()
    }

    override fun createOkHttpRequestBody(): com.squareup.okhttp.RequestBody {
        val multipartBuilder = MultipartBuilder().type(MultipartBuilder.FORM)
        // Parts keep insertion order, and each file is read only when the request is written.
        formDataList.forEach { formData ->
            multipartBuilder.addFormDataPart(formData.name, formData.fileName, com.squareup.okhttp.RequestBody.create(MediaType.parse(formData.contentType), formData.file))
        }
        // OkHttp's MultipartBuilder throws on build when no part was added.
        return multipartBuilder.build()
    }

    fun addFormData(name: String, fileName: String, contentType: String, file: File) {
        formDataList.add(FormData(
            name,
            fileName,
            contentType,
            file
        ))
    }

    private class FormData(val name: String, val fileName: String, val contentType: String, val file: File)
}
