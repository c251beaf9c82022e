package com.ixririo.imaquickrecord.ima

/** A knowledge base the user can add content to, as get_addable_knowledge_base_list lists it. */
data class KnowledgeBaseItem(val id: String, val name: String)
